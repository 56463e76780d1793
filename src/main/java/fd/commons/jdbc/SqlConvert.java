package fd.commons.jdbc;

/**
 * <p>把 Oracle 风格的 SQL 函数（substr、to_number、nvl）转换成其它数据库的写法</p>
 **/
public final class SqlConvert {
    /**
     * Read once when the class loads. With the default 10, SQL is returned unchanged. 60 is the
     * only value the rewriters handle, and any other value makes a rewrite throw as soon as a
     * matching function is found.
     */
    private static int dbtype = DBInitProperty.getInt("dbtype", SQLExecutor.DBTYPE_ORACLE);
    public SqlConvert() {
    }

    /**
     * Runs the three rewrites in turn, and each one rewrites every call of its function before the
     * next one starts. SQL that uses none of the three functions comes back unchanged whatever
     * dbtype is.
     */
    public static String convert(String orgnSql ) {
        if(dbtype == SQLExecutor.DBTYPE_ORACLE) return orgnSql;
        String sql = substr( orgnSql );
        sql = to_number(sql);
        sql = nvl( sql );
        return sql;
    }

    /**
     *
     * @param orgnSql String sql
     * @return String sql
     */
    private static String substr( String orgnSql ) {
  // Positions are found in the upper-cased copy but used on orgnSql, so the match ignores case.
  // The generated SUBSTRING( is not found again because "ING" stands between SUBSTR and "(". That
  // is what lets the recursion below stop.
  int start = indexOfNoMiddleSpace( orgnSql.toUpperCase(), "SUBSTR", "(" );
  if( start<0 ) return orgnSql;
  int start_func = orgnSql.indexOf( "(", start ) + 1;
  int end_func_kuohao = endFunc( orgnSql, "SUBSTR" );
  if(end_func_kuohao < 0) {
   throw new RuntimeException("what's this SQL?[no end ')']" + orgnSql);
  }
  // 第一个逗号的位置（不算括号里的逗号，如 substr(nvl(a, b), 1)）
  int douhao1 = indexOfOuterComma( orgnSql, start_func );
  if( douhao1 < 0 || douhao1 > end_func_kuohao ) {
      throw new RuntimeException("what's this SQL?[wrong ',' 1]" + orgnSql);
  }
  String param1 = orgnSql.substring( start_func, douhao1 );
  String param2 = null;
  String param3 = null;
  // 第二个逗号的位置
  int douhao2 = indexOfOuterComma( orgnSql, douhao1+1);
  // When there is no second comma before the closing ')', this is the two-argument form and param3
  // stays null.
  if( douhao2<=0 || douhao2 >= end_func_kuohao ) {
   param2 = orgnSql.substring( douhao1+1, end_func_kuohao );
  } else {
   param2 = orgnSql.substring( douhao1+1, douhao2 );
   param3 = orgnSql.substring( douhao2+1, end_func_kuohao );
  }
  StringBuffer buf = new StringBuffer( orgnSql.substring(0, start) );
  // 这里以后再对其它数据库的支持
  if(dbtype == SQLExecutor.DBTYPE_POINTBASE) {
      buf.append("SUBSTRING(");
      // Parameters keep their own spacing, so substr(pro_code, 1, 10) becomes SUBSTRING(pro_code
      // FROM  1 FOR  10).
      buf.append(param1).append(" FROM ").append(param2);
   if( param3 != null ) buf.append(" FOR ").append( param3 );
      // tail starts at the matching ')', so the closing parenthesis is kept.
      String tail = orgnSql.substring(end_func_kuohao);
      buf.append( tail );
      String ret = buf.toString();
      return substr(ret);
  } else {
      throw new RuntimeException("Unspplied Database!");
  }
 }

 /**
  *
  * @param orgnSql String sql
  * @return String sql
  */
 private static String to_number(String orgnSql ) {
  int start = indexOfNoMiddleSpace( orgnSql.toUpperCase(), "TO_NUMBER", "(" );
  if( start<0 ) return orgnSql;
  int start_func = orgnSql.indexOf( "(", start ) + 1;
  int end_func_kuohao = endFunc( orgnSql, "TO_NUMBER" );
  StringBuffer buf = new StringBuffer( orgnSql.substring(0, start) );
  if(dbtype == SQLExecutor.DBTYPE_POINTBASE) {
      buf.append("CAST(");
      buf.append(orgnSql.substring(start_func, end_func_kuohao));
   // The argument text is copied as is, and the kept ')' from tail closes the CAST. For example,
   // to_number(x) becomes CAST(x AS DOUBLE PRECISION), which keeps a fraction.
   buf.append(" AS DOUBLE PRECISION");
      String tail = orgnSql.substring(end_func_kuohao);
      buf.append( tail );
      String ret = buf.toString();
      return to_number(ret);
  } else {
      throw new RuntimeException("Unspplied Database!");
  }
 }

 /**
  *
  * @param orgnSql String sql
  * @return String sql
  */
 private static String nvl(String orgnSql ) {
  int start = indexOfNoMiddleSpace( orgnSql.toUpperCase(), "NVL", "(" );
  if( start<0 ) return orgnSql;
  int start_func = orgnSql.indexOf( "(", start ) + 1;
  int end_func_kuohao = endFunc( orgnSql, "NVL" );
  StringBuffer buf = new StringBuffer( orgnSql.substring(0, start) );
  if(dbtype == SQLExecutor.DBTYPE_POINTBASE) {
      buf.append("COALESCE(");
      buf.append(orgnSql.substring(start_func, end_func_kuohao));
      String tail = orgnSql.substring(end_func_kuohao);
      buf.append( tail );
      String ret = buf.toString();
      return nvl(ret);
  } else {
      throw new RuntimeException("Unspplied Database!");
  }
 }

 /**
  * 查找 findStr 的位置，要求它与其后的 endStr 之间只有空格或制表符
  * @param orgnStr
  * @param findStr
  * @param endStr
  * @return int 找不到时返回 -1
  */
 private static int indexOfNoMiddleSpace( String orgnStr, String findStr, String endStr ) {
  // This search is case-sensitive, so callers pass an upper-cased string. "SUBSTR (" with spaces
  // or tabs before the '(' matches, but "SUBSTRING(" does not. After a rejected candidate, the
  // search resumes just after that candidate, so a real call before that '(' is still found.
  int start = orgnStr.indexOf( findStr );
  if(start < 0) return -1;
  int end = orgnStr.indexOf( endStr, start + findStr.length() );
  if(end < 0) return -1;
  do {
   boolean findit = true;
   for(int i=start+findStr.length(); i<end; i++) {
    char ch = orgnStr.charAt(i);
    if(ch != ' ' && ch != '\t') {
     findit = false;
     break;
    }
   }
   if(findit) return start;
   start = orgnStr.indexOf(findStr, start+1);
   if( start < 0 ) return -1;
   end = orgnStr.indexOf(endStr, start+findStr.length());
  } while(end>=0);
  return -1;
 }

 /**
  * 返回与函数左括号相匹配的右括号的位置
  * @param orgnStr
  * @param funcName
  * @return int
  */
 private static int endFunc( String orgnStr, String funcName ) {
     int start = indexOfNoMiddleSpace( orgnStr.toUpperCase(), funcName.toUpperCase(), "(" );
     if( start<0 ) return -1;
     int start_func = orgnStr.indexOf( "(", start ) + 1;
     int i = start_func;
     int len = orgnStr.length();
     int funcs = 0;
     // Each '(' after the opening one raises the depth and each ')' lowers it. The first ')' found
     // at depth zero closes the call.
     for(; i < len; i++) {
  char ch = orgnStr.charAt(i);
  if( ch == '(' ) {
      // 这里还需要检测其中是否还有相应的功能正常的函数。
      funcs++;
      continue;
  }
  if( ch == ')' ) {
   if( funcs > 0 ) {
    funcs--;
   } else {
    break;
   }
  }
     }
     if(i >= len) {
         throw new RuntimeException("what's this string?[no match ')']" + orgnStr);
     }
  return i;
 }


    /**
     * 从 from 开始查找不在括号内的第一个逗号，遇到函数的右括号为止
     * @return int 找不到时返回 -1
     */
    private static int indexOfOuterComma( String orgnStr, int from ) {
        int depth = 0;
        for(int i = from; i < orgnStr.length(); i++) {
            char ch = orgnStr.charAt(i);
            if( ch == '(' ) depth++;
            else if( ch == ')' && depth-- == 0 ) return -1;
            else if( ch == ',' && depth == 0 ) return i;
        }
        return -1;
    }

    public static void main(String[] args) {
       String sql = "select b.* from cunit a, pro b where a.pro_fund in("+
       "  select pro_fund from pro where substr(pro_code, 1, 10)=("+
       "    select substr(pro_code, 1, 10) as pro10 from pro where pro_fund = '320000000003')"+
       "  and pro_status <> '2') and a.cu_code='0001' and a.pro_fund=b.pro_fund"+
       " and a.cu_status <> '2'";
       System.out.println( indexOfNoMiddleSpace( sql, "substr", "(" ) );

        System.out.println(convert( sql ));
    }
}
