/*
 * Command-line checker that scans application log text for connection and transaction markers
 * tagged with a connection id, printing a warning line for each suspicious pattern.
 * analysisLogfile walks every connection-open marker in one file and inspects the markers and SQL
 * lines that follow it. run instead reads a dated web or app log and, for each connection id
 * stored in the files of a directory, counts opens, closes, commits and rollbacks through matchs.
 * run builds its paths from fields set by setLogdir_root.
 */
package fd.util;

import fd.commons.helper.FileHelper;

import java.util.List;

public class AnalysisLogPro {

	private String logdir_root = null;
	private String application_dir = null;
	private String auto_commit_dir = null;


	private static void usage() {
		System.out.println("用法：java fd.util.AnalysisLogPro -log=日志文件");
		System.out.println("注意：如果日志文件太大，则需要加上-Xms1024m -Xmx1024m两个参数");

	}

	/**
	 * Expects exactly one argument of the form -log=path; any other count or prefix prints the
	 * usage text and returns.
	 */
	public static void main(String[] args) {
		boolean local_debug = false;
		AnalysisLogPro as = new AnalysisLogPro();
		if(local_debug){
			as.analysisLogfile("/tmp/log/WEB.out0722");
			return;
		}


		if(args.length != 1){
			usage();
			return;
		}
		String arg = args[0];
		if(arg != null || arg.length() ==1){
			if(!arg.startsWith("-log=")) {
				usage();
				return;
			}else{
				// substring(5) drops the five-character -log= prefix, so -log=/tmp/a.log analyses
				// /tmp/a.log.
				as.analysisLogfile(arg.substring(5));
			}
		}
	}

	/**
	 * Reads the whole file into one String, then loops over connection-open markers; for each it
	 * extracts the id, finds the matching close marker and checks transaction and SQL lines for
	 * that id, searching from the open marker onward.
	 */
	public void analysisLogfile(String filename){
		String appLogContent = FileHelper.ReadFile(filename);
		String connStart = "新conn=[id";
		int createConnStart = appLogContent.indexOf(connStart);
		if( createConnStart<0 ){
			System.out.println("本日志中没有任何DB操作！");
			return ;
		}
		// Starts at 1 because the first open marker has already been found above.
		int dbExecuteNums = 1;
		int tmp_start = -1;
		do{
			String actionURI = getActionURI(appLogContent,createConnStart);
			// The shorter conn=[id text sits one character into the open marker, and it is eight
			// characters long, so tmp_start+8 is the first character of the id; for conn=[id42].
			// the id is 42.
			tmp_start = appLogContent.indexOf("conn=[id", createConnStart);
			int db_id_end = appLogContent.indexOf("].",(tmp_start+8));
			if( db_id_end<0 ){
				System.out.println("有开始”新conn=[id“，但没有结束！！！！！！！！！uri="+actionURI);
				return;
			}
			String db_id = appLogContent.substring(tmp_start+8,db_id_end);
			// Close marker for this exact id, searched after the id; -1 means the connection is
			// never closed in the file.
			int createConnEnd = appLogContent.indexOf("关conn=[id"+db_id+"]",db_id_end);
			// Unclosed connection: it is reported only if a SQL line with this id follows the open
			// marker, then the loop jumps to the next open marker and skips the transaction
			// checks.
			if(createConnEnd<0){
				int dbexecNums = 0;
				String cudPrefixC = "id"+db_id+":insert into ";
				int insertLoc1 = appLogContent.indexOf(cudPrefixC,createConnStart);
				if(insertLoc1 >0) dbexecNums = dbexecNums +1;
				String cudPrefixU = "id"+db_id+":update ";
				int updateLoc1 = appLogContent.indexOf(cudPrefixU,createConnStart);
				if(updateLoc1>0) dbexecNums = dbexecNums +1;
				String cudPrefixD = "id"+db_id+":delete ";
				int deleteLoc1 = appLogContent.indexOf(cudPrefixD,createConnStart);
				if(deleteLoc1 >0) dbexecNums = dbexecNums +1;
				String cudPrefixS = "id"+db_id+":select ";
				int selectLoc1 = appLogContent.indexOf(cudPrefixS,createConnStart);
				if(selectLoc1>0) dbexecNums = dbexecNums +1;
				if(dbexecNums>0){
					System.out.println("【conn=[id"+db_id+"]】数据库没有关闭，但执行了DB操作。uri="+actionURI);
				}
				// Searching from createConnStart+5 starts inside the current marker, so indexOf
				// cannot return it again.
				createConnStart = appLogContent.indexOf(connStart, createConnStart+5);
				if( createConnStart<0 )
					break;
				else{
					dbExecuteNums++;
					continue;
				}
			}
			int transBegin = appLogContent.indexOf("beginTrans.使用conn=[id"+db_id+"]开始事务",db_id_end);
			if(createConnEnd>createConnStart && transBegin>createConnEnd)
				System.out.println("【conn=[id"+db_id+"]】开始事务竟然在关闭DB之后出现！uri="+actionURI);
			int transCommit = appLogContent.indexOf("完成commit.使用conn=[id"+db_id+"]提交",db_id_end);
			int transRollback = appLogContent.indexOf("完成rollback.使用conn=[id"+db_id+"]回滚",db_id_end);
			// Only when a begin marker follows the id: a commit after the close, both commit and
			// rollback after the begin, or neither after it, is reported.
			if(transBegin>db_id_end){
				if(transCommit > createConnEnd)
					System.out.println("【conn=[id"+db_id+"]】提交事务竟然在关闭DB之后出现！uri="+actionURI);
				if(createConnEnd>createConnStart
						&& transRollback > createConnEnd)
					System.out.println("【conn=[id"+db_id+"]】回滚事务竟然在关闭DB之后出现！uri="+actionURI);
				if(transCommit>transBegin){
					if(transRollback>transBegin)
						System.out.println("【conn=[id"+db_id+"]】开始事务后，提交事务和回滚事务同时出现，请确认正确性！uri="+actionURI);
				}else{
					if(transRollback<transBegin)
						System.out.println("【conn=[id"+db_id+"]】开始事务后，没有提交事务，或回滚事务！uri="+actionURI);
				}
			}
			// A commit or rollback exists after the id although no begin marker was found.
			if((transCommit > -1 || transRollback > -1) && transBegin<0){
				System.out.println("【conn=[id"+db_id+"]】没有启动事务，但是执行了事务提交或回滚！uri="+actionURI);
			}

			// Without a transaction, more than one insert/update/delete on this connection is reported.
			if(transBegin<0){
				int cudNums = 0;
				String cudPrefixC = "id"+db_id+":insert into ";
				int insertLoc = appLogContent.indexOf(cudPrefixC,createConnStart);
				// Each statement kind counts at most twice, the first hit and one more after it,
				// so two or three inserts both give cudNums 2, which already triggers the warning.
				if(insertLoc>0){
					cudNums++;
					insertLoc = appLogContent.indexOf(cudPrefixC,insertLoc+1);
					if(insertLoc>0) cudNums++;
				}
				String cudPrefixU = "id"+db_id+":update ";
				int updateLoc = appLogContent.indexOf(cudPrefixU,createConnStart);
				if(updateLoc>0){
					cudNums++;
					updateLoc = appLogContent.indexOf(cudPrefixU,updateLoc+1);
					if(updateLoc>0) cudNums++;
				}
				String cudPrefixD = "id"+db_id+":delete ";
				int deleteLoc = appLogContent.indexOf(cudPrefixD,createConnStart);
				if(deleteLoc>0){
					cudNums++;
					deleteLoc = appLogContent.indexOf(cudPrefixD,deleteLoc+1);
					if(deleteLoc>0) cudNums++;
				}

				if(cudNums>1){
					System.out.println("【conn=[id"+db_id+"]】没有启动事务，但是执行了多次CUD操作！uri="+actionURI);
				}
			}


			// The do-while ends when no further open marker exists; the counter rises only when
			// one is found.
			createConnStart = appLogContent.indexOf(connStart, createConnStart+5);
			if( createConnStart>=0 ) dbExecuteNums++;
		}while( createConnStart>0 );
		System.out.println("***********************数据库操作检查完成。["+filename+"]文件中共建立了["+dbExecuteNums+"]次数据库连接。***********************");
	}

	/**
	 * Returns the text from the start of the marker's line up to the marker; on the first line
	 * lastIndexOf gives -1, so the substring starts at 0.
	 */
	private String getActionURI(String appLogContent,int createConnStart){
		int line_head = appLogContent.lastIndexOf("\n",createConnStart);
		String URI = appLogContent.substring(line_head+1,createConnStart);
		return URI;
	}

	/**
	 * Type 2 analyses both logs, w (any case) only the web log, a (any case) only the app log.
	 * Paths join the directory fields with date, so without setLogdir_root they begin with the
	 * text null.
	 */
	public void run(String date,String type){

		if( "2".equals(type)
		|| "w".equalsIgnoreCase(type)){
			System.out.println("读取WEB日志.... 可能时间较长，请耐心等待");
			String webLogFile = application_dir+date+"/web.log";
			System.out.println("      webLogFile="+webLogFile);
			String webLogContent = FileHelper.ReadFile(webLogFile);

			String webConnInfoPath = auto_commit_dir+date+"/web/";
			System.out.println(" webConnInfoPath="+webConnInfoPath);
			List listAutoCommitWeb = FileHelper.getFileListInDir(webConnInfoPath);

			System.out.println("开始WEB日志分析.");
			for(int i=0;i<listAutoCommitWeb.size();i++){
				String tmpFile = (String)listAutoCommitWeb.get(i);
				// Each file's trimmed content is used as the connection id; the name after the
				// last backslash labels the output.
				String contentAutoCommit = FileHelper.ReadFile(tmpFile).trim();
				analysisLog( webLogContent, contentAutoCommit, tmpFile.substring(tmpFile.lastIndexOf("\\")+1) );
			}
			System.out.println("WEB日志分析完成.");
		}

		if( "2".equals(type)
		|| "a".equalsIgnoreCase(type)){
			System.out.println("读取APP日志.... 可能时间较长，请耐心等待");
			String appLogFile = application_dir+date+"/app.log";
			System.out.println("      appLogFile="+appLogFile);
			String appLogContent = FileHelper.ReadFile(appLogFile);

			String appConnInfoPath = auto_commit_dir+date+"/app/";
			System.out.println(" appConnInfoPath="+appConnInfoPath);
			List listAutoCommitApp = FileHelper.getFileListInDir(appConnInfoPath);

			System.out.println("开始APP日志分析.");
			for(int i=0;i<listAutoCommitApp.size();i++){
				String tmpFile = (String)listAutoCommitApp.get(i);
				String contentAutoCommit = FileHelper.ReadFile(tmpFile).trim();
				analysisLog( appLogContent, contentAutoCommit, tmpFile.substring(tmpFile.lastIndexOf("\\")+1) );
			}
			System.out.println("APP日志分析完成.");
		}
	}
	/**
	 * Warns when open and close counts for the id differ, for example 3 opens and 2 closes, and
	 * when neither a commit nor a rollback was logged.
	 */
	private void analysisLog(String contentFile,String contentAutoCommit,String filenameAutoCommit){
		int createConnNums = matchs( contentFile, "新conn=[id"+contentAutoCommit+"]." );
		int commitNums = matchs( contentFile, "完成commit.使用conn=[id"+contentAutoCommit+"]提交" );
		int rollbackNums = matchs( contentFile, "完成rollback.使用conn=[id"+contentAutoCommit+"]回滚" );
		int closeNums = matchs( contentFile, "关conn=[id"+contentAutoCommit+"]" );
		if(createConnNums != closeNums)
			System.out.println(filenameAutoCommit+"数据库释放异常。打开 conn="+createConnNums+",关闭conn="+closeNums+". conn="+contentAutoCommit);
		if( commitNums<1 && rollbackNums<1 )
			System.out.println(filenameAutoCommit+"事务释放异常。  提交事务数="+commitNums+",回滚事务数="+rollbackNums+". conn="+contentAutoCommit);
	}

	/**
	 * Counts non-overlapping hits by cutting the content after each one: for abababa and aba it
	 * finds aba at 0, goes on with baba, finds it at 1, and the empty rest ends the loop, giving
	 * 2.
	 */
	public int matchs(String content, String matchedString ){
		int matchNums = 0;
		int loc;
		int len = matchedString.length();
		while( (loc=content.indexOf(matchedString)) >-1 ){
			matchNums = matchNums + 1;
			content = content.substring(loc+len);
		}
		return matchNums;
	}


	public String getLogdir_root() {
		return logdir_root;
	}

	/**
	 * The root is joined without adding a separator, so /logs/ gives /logs/application/ while
	 * /logs gives /logsapplication/.
	 */
	public void setLogdir_root(String logdir_root) {
		this.logdir_root = logdir_root;
		application_dir = logdir_root+"application/";
		auto_commit_dir = logdir_root;
	}


	private void show(String msg){
		System.out.println(msg);
	}
}
