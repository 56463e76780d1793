/*
 * Creates code for a new web module under a project tree laid out with Windows-style paths. The
 * setters fill the path and package fields, and then genModule runs the whole sequence. That
 * sequence writes the Action and Manager Java sources and an index.jsp, makes sure a project
 * struts config exists and is listed in web.xml, and adds one action mapping for the module. Each
 * generated file goes through writeFile, which creates missing directories and leaves existing
 * files alone unless told to replace them. readFile and the static replace method do the text
 * edits on the config files.
 */
package fd.util.gencode;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * <p>按模块生成Action、Manager、JSP及struts配置的代码生成器</p>
 */
public class Generator
{
    //各种配置 事例中是缺省值
    String project_dir;
    /**
     * Paths are joined with backslashes throughout. For that reason src_dir carries its own
     * leading and trailing separator, and project_dir is expected to have no trailing one.
     */
    String src_dir = "\\WEB-INF\\src\\";
    /**
     * StringBuffer appends an unset field as the text "null". Every field used in paths and
     * package names must therefore be set before genModule is called.
     */
    String package_prefix_name;
    String module_package_name;
    String baseaction_class;
    String basemanager_class;
    String project_name;

    /**
     * The order of steps matters. The struts config file has to exist before its action list is
     * read and edited further down. The method returns true whatever happens on disk, because
     * failures are only printed.
     */
    public boolean genModule(String moduleName)
    {
        genAction(moduleName);
        genManager(moduleName);

        //在WEB-INF/jsp/<module_package>目录下，生成一个缺省的index.jsp
        genJSP();

        //struts-config-<project[.xxx]>.xml文件处理
        String cfg_path = new StringBuffer().append(project_dir).append(
            "\\WEB-INF\\cfg\\struts-config-").append(project_name).append(".xml").toString();
        File cfg = new File(cfg_path);
        // The config file and the web.xml edit are set up only when the project's config file does
        // not yet exist. Later modules of the same project skip straight to adding their action
        // mapping.
        if (!cfg.exists())
        {
            writeFile(cfg_path, getInitConfigContent());

            //修改 WEB-INF/web.xml
            String web_content = readFile(new StringBuffer().append(project_dir).append("\\WEB-INF\\web.xml").
                                          toString());
            String cfg_info_web = new StringBuffer().append("/WEB-INF/cfg/struts-config-").append(project_name).
                append(".xml").toString();
            if (web_content.indexOf(cfg_info_web) < 1)
            {
                // Places the project's config path in front of the existing
                // "/WEB-INF/cfg/struts-config.xml" entry, separated by a comma and a newline. If
                // that entry is not present, replace leaves web.xml unchanged.
                web_content = replace(web_content, "/WEB-INF/cfg/struts-config.xml",
                                      new StringBuffer().append(cfg_info_web).append(",\n").append(
                    "/WEB-INF/cfg/struts-config.xml").toString());
                writeFile(new StringBuffer().append(project_dir).append("\\WEB-INF\\web.xml").toString(),
                          web_content, true);
            }
        }

        //写里面一条一个act信息
        String qulify_action_name = new StringBuffer().append(package_prefix_name).append(".biz.").append(
            module_package_name).append(".").append(moduleName).append("Action").toString();
        // readFile returns "" when the file cannot be read. In that case the indexOf test below
        // passes, but replace on "" returns "", so an empty file is written.
        String cfg_content = readFile(cfg_path);
        String cfg_info = new StringBuffer().append("<action path=\"/jsp/").append(module_package_name).append(
            "/*\" ").
            append("type=\"").append(qulify_action_name).append("\"/>").toString();
        // The mapping line is added only when it is not already there, so running genModule twice
        // for the same module adds no duplicate.
        if (cfg_content.indexOf(cfg_info) < 0)
        {
            // The marker is written back after the new line, so the next module can insert its own
            // mapping at the same place.
            cfg_content = replace(cfg_content, "<!--append point-->",
                                  new StringBuffer().append(cfg_info).append("\n").append("\t\t<!--append point-->").
                                  toString());
            writeFile(cfg_path, cfg_content, true);
        }
        return true;
    }

    /*生成模块中的Action，已存在时不覆盖*/
    public boolean genAction(String moduleName)
    {
        // writeFile without the replace flag leaves an existing Action source untouched. The
        // method still returns true in that case.
        writeFile(genActionFilename(moduleName), getActionContent(moduleName));
        return true;
    }

    /*生成模块中的Manager，已存在时不覆盖*/
    public boolean genManager(String moduleName)
    {
        writeFile(genManagerFilename(moduleName), getManagerContent(moduleName));
        return true;
    }

    private void genJSP()
    {
        // The page is keyed by module_package_name and not by moduleName. A second module in the
        // same package finds index.jsp already there and keeps the old page.
        String jsp_path = new StringBuffer().append(project_dir).append("\\WEB-INF\\jsp\\").append(
            module_package_name).toString();
        File dir_jsp = new File(jsp_path);
        if (!dir_jsp.exists())
        {
            // If the directory cannot be created, the method only prints a message and returns,
            // without writing the page.
            if (!dir_jsp.mkdirs()) //创建JSP目录
            {
                System.out.println(new StringBuffer().append("创建JSP目录失败！path=[").append(jsp_path).append("]").
                                   toString());
                return;
            }
        }
        String content =
            "<%@ page language=\"java\" contentType=\"text/html; charset=GBK\" pageEncoding=\"GBK\"%>\n" +
            "<%@ page import=\"java.util.*,fd.commons.jdbc.Result\" %>\n" +
            "<%@ include file=\"/jsp/common/taglibs.jsp\" %>\n" +
            "\n" +
            "<%//添加本页面的JAVA处理代码\n" +
            "%>\n" +
            "<html>\n" +
            "<head>\n" +
            "<title>维修资金管理系统</title>\n" +
            "<%@ include file=\"/jsp/common/meta.jsp\" %>\n" +
            "<link rel=\"stylesheet\" href=\"<c:out value=\"${ctx}\"/>/style/style.css\" type=\"text/css\">\n" +
            "<script language=\"javascript\">\n" +
            "<!--\n" + //此处添加js代码
            "-->\n" +
            "</script>\n" +
            "</head>\n" +
            "<body>\n" +
            "业务流程模块创建成功！你可以在这个基础上编写程序了！\n" +
            "</body></html>";
        String filename = new StringBuffer().append(jsp_path).append("\\index.jsp").toString();
        writeFile(filename, content);
    }

    private String genActionFilename(String moduleName)
    {
        // Example: project_dir "D:\proj", the default src_dir, prefix "app.core", module package
        // "sale" and module "Order" give D:\proj\WEB-INF\src\app\core\biz\sale\OrderAction.java.
        String filename_action = new StringBuffer().append(project_dir).append(src_dir).append(
            replacePackage(package_prefix_name)).
            append("\\biz\\").append(replacePackage(module_package_name)).
            append("\\").append(moduleName).append("Action.java").toString();
        return filename_action;
    }

    private String genManagerFilename(String moduleName)
    {
        String filename_manager = new StringBuffer().append(project_dir).append(src_dir).append(
            replacePackage(package_prefix_name)).
            append("\\biz\\").append(replacePackage(module_package_name)).
            append("\\").append(moduleName).append("Manager.java").toString();
        return filename_manager;
    }

    private String getActionContent(String moduleName)
    {
        // The generated class sits in package <prefix>.biz.<module package>. It imports the
        // matching Manager and extends getBaseaction_class(), so the base-class default applies
        // when none was set.
        String content = new StringBuffer("package ").append(package_prefix_name).append(".biz.").
            append(module_package_name).
            append(";\n\n").
            append("import ").append(package_prefix_name).append(".biz.").append(module_package_name).
            append(".").append(moduleName).append("Manager;\n").
            append("import fd.commons.jdbc.Result;\n").
            append("import fd.commons.web.ActionResult;\n").
            append("import javax.servlet.http.HttpServletRequest;\n").
            append("import javax.servlet.http.HttpServletResponse;\n\n").
            append("public class ").append(moduleName).append("Action").append(" extends ").append(getBaseaction_class()).
            append("\n").append("{\n").
            append("\tpublic ActionResult index(HttpServletRequest request, HttpServletResponse response)\n").
            append("\t{\n").
            append("\t\t/*接收页面传递的参数并进行数据处理*/\n\n").
            append("\t\t/*调用业务处理方法*/\n").
            append("\t\t").append(moduleName).append("Manager manager = new ").append(moduleName).append("Manager();\n").
            append("\t\tResult rs = manager.getList();\n").
            append("\t\t\n\n").
            append("\t\t/*处理向页面返回的数据*/\n").
            append("\t\tActionResult ar = new ActionResult();\n").
            append("\t\tif(true){//业务方法执行失败\n").
            append("\t\t\tar.setERROR(manager.getMessage());\n").
            append("\t\t}\n").
            append("\t\telse{\n").
            append("\t\t\trequest.setAttribute(\"xxxList\", rs);\n").
            append("\t\t}\n").
            append("\t\treturn ar;\n\t}\n}\n").toString();
        return content;
    }

    private String getManagerContent(String moduleName)
    {
        // The Manager stub extends getBasemanager_class(). It has a getList method that returns
        // null and a sample method left inside a comment block for the developer to fill in.
        String content = new StringBuffer("package ").append(package_prefix_name).append(".biz.").
            append(module_package_name).
            append(";\n\n").
            append("import fd.util.Assert;\n").
            append("import fd.commons.jdbc.SQLExecutor;\n").
            append("import fd.commons.jdbc.Result;\n\n").
            append("public class ").append(moduleName).append("Manager").append(" extends ").append(
            getBasemanager_class()).append("\n").
            append("{\n").
            append("\tpublic Result getList(/*你的方法参数*/)\n").
            append("\t{\n").
            append("\t\t/*对方法参数合法性进行检查*/\n").
            append("\t\tAssert.hasText(null, \"参数不合法！\");\n").
            append("\t\t/*开始业务处理*/\n\n").
            append("\t\treturn null;\n").
            append("\t}\n\n").
            append("\t/*public void addSomthing()\n\t{\n").
            append("\t\tAssert.hasText(null, \"参数不合法！\");\n").
            append("\t\tSQLExecutor db = null;\n").
            append("\t\ttry{\n").
            append("\t\t\tdb = new SQLExecutor();\n").
            append("\t\t\t\n").
            append("\t\t}catch(Exception e){\n").
            append("\t\t\texception(e);\n").
            append("\t\t}finally{\n").
            append("\t\t\tif(db!=null) db.close();\n").
            append("\t\t}\n").
            append("\t}*/\n").
            append("}\n").toString();
        return content;
    }

    private String getInitConfigContent()
    {
        // The "<!--append point-->" marker must match the text that genModule searches for
        // exactly. If it differs, no action mapping can ever be inserted.
        String content =
            "<?xml version=\"1.0\" encoding=\"GB2312\"?>\n" +
            "<!DOCTYPE struts-config PUBLIC\n" +
            "\t\t\"-//Apache Software Foundation//DTD Struts Configuration 1.2//EN\"\n" +
            "\t\t\"http://jakarta.apache.org/struts/dtds/struts-config_1_2.dtd\">\n" +
            "\n" +
            "<struts-config>\n" +
            "\n" +
            "\t<form-beans>\n" +
            "\t</form-beans>\n" +
            "\n" +
            "\t<action-mappings>\n" +
            "\t\t<!--append point-->\n" +
            "\t</action-mappings>\n" +
            "\n" +
            "</struts-config>\n";
        return content;
    }

    private String replacePackage(String packagename)
    {
        // Turns a package name into a relative directory path, for example "app.core" becomes
        // "app\core".
        return replace(packagename, ".", "\\");
    }

    /*写入新文件，文件已存在时不覆盖*/
    private void writeFile(String filename, String content)
    {
        writeFile(filename, content, false);
    }

    private void writeFile(String filename, String content, boolean isReplace)
    {
        FileWriter fw = null;
        PrintWriter out = null;

        try
        {
            // The directory part is everything before the last File.separatorChar in filename.
            // Missing parent directories are created before the file is written.
            String dir_name = filename.substring(0, filename.lastIndexOf(File.separatorChar));
            File dir = new File(dir_name);
            if (!dir.exists())
            {
                if (!dir.mkdirs()) //创建包目录
                {
                    System.out.println(new StringBuffer().append("创建包目录[").append(dir_name).append("]失败！").toString());
                    return;
                }
            }

            File f = new File(filename);
            if (f.exists())
            {
                // Without isReplace, an existing file is reported on the console and left as it
                // is. With isReplace, it is deleted first, and a failed delete also skips the
                // write.
                if (!isReplace)
                {
                    System.out.println(new StringBuffer().append("文件[").append(filename).append("]，已经存在，不能自动覆盖，可手工删除后再次执行本功能！").
                                       toString());
                    return;
                }
                if (!f.delete())
                {
                    System.out.println(new StringBuffer().append("文件[").append(filename).append("]，删除失败。可手工删除后再次执行本功能！").
                                       toString());
                    return;
                }
            }

            // Append mode adds nothing to old content here, because the file is either new or was
            // just deleted.
            fw = new FileWriter(filename, true);
            out = new PrintWriter(fw);
            // println adds a line separator after the content.
            out.println(content);
        }
        catch (Exception ex)
        {
            // Errors are only printed to System.out and never rethrown. Callers such as genModule
            // cannot tell whether the write succeeded.
            ex.printStackTrace(System.out);
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace(System.out);
            }

            try
            {
                if (fw != null)
                {
                    fw.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace(System.out);
            }
        }
    }

    /*临时使用的读取文件内容的方法*/
    private String readFile(String file)
    {

        StringBuffer buf = null;
        FileReader fr = null;
        try
        {
            // Reads the file one character at a time using the platform's default charset.
            fr = new FileReader(file);
            buf = new StringBuffer();
            int theChar;

            while ( (theChar = fr.read()) != -1)
            {
                buf.append( (char) theChar);
            }
        }
        catch (IOException ioe)
        {
            System.out.println(file);
            ioe.printStackTrace();
        }
        finally
        {
            if (fr != null)
            {
                try
                {
                    fr.close();
                }
                catch (IOException ioe)
                {}
            }
        }
        // buf stays null only when the file could not be opened, so an unreadable file and an
        // empty file both give "".
        if (buf != null)
        {
            return buf.toString();
        }
        else
        {
            return "";
        }
    }

    /**
     * 字符串替换。原字符串中所有的oldStr替换成newStr
     */
    public static String replace(String textString, String oldString, String newString)
    {
        // Text that is null or only whitespace gives "", even when it is non-empty.
        if (textString == null || textString.trim().equals(""))
        {
            return "";
        }

        // A null or whitespace-only oldString returns the text unchanged, so whitespace can never
        // be replaced with this method.
        if (oldString == null || oldString.trim().equals(""))
        {
            return textString;
        }
        if (textString.indexOf(oldString) < 0) //不含有oldString
        {
            return textString;
        }
        // A null newString simply deletes every occurrence of oldString.
        if (newString == null)
        {
            newString = "";
        }

        StringBuffer sBuffer = new StringBuffer();
        int isOldLen = textString.length();
        int isParttenLen = oldString.length();
        int iIndex = -1;
        int iHead = 0;
        // Each match copies the text before it plus newString, and scanning resumes right after
        // the match, so replacements are not scanned again. Example: replace("a.b.c", ".", "\\")
        // gives "a\b\c".
        while ( (iIndex = textString.indexOf(oldString, iHead)) > -1)
        {
            sBuffer.append(textString.substring(iHead, iIndex)).append(newString);
            iHead = iIndex + isParttenLen;
        }
        sBuffer.append(textString.substring(iHead, isOldLen));
        return sBuffer.toString();

    }

    //未设置时使用缺省的Action基类
    public String getBaseaction_class()
    {
        // When nothing was set, generated Actions extend fd.commons.web.ProjectAction.
        if (baseaction_class == null)
        {
            return "fd.commons.web.ProjectAction";
        }
        return baseaction_class;
    }

    public void setBaseaction_class(String baseaction_class)
    {
        this.baseaction_class = baseaction_class;
    }

    public String getBasemanager_class()
    {
        // When nothing was set, generated Managers extend fd.commons.service.ServiceManager.
        if (basemanager_class == null)
        {
            return "fd.commons.service.ServiceManager";
        }
        return basemanager_class;
    }

    public void setBasemanager_class(String basemanager_class)
    {
        this.basemanager_class = basemanager_class;
    }

    public String getModule_package_name()
    {
        return module_package_name;
    }

    public void setModule_package_name(String module_package_name)
    {
        this.module_package_name = module_package_name;
    }

    public String getPackage_prefix_name()
    {
        return package_prefix_name;
    }

    public void setPackage_prefix_name(String package_prefix_name)
    {
        this.package_prefix_name = package_prefix_name;
    }

    public String getProject_dir()
    {
        return project_dir;
    }

    public void setProject_dir(String project_dir)
    {
        this.project_dir = project_dir;
    }

    public String getSrc_dir()
    {
        return src_dir;
    }

    public void setSrc_dir(String src_dir)
    {
        this.src_dir = src_dir;
    }

    public String getProject_name()
    {
        return project_name;
    }

    public void setProject_name(String project_name)
    {
        this.project_name = project_name;
    }

}
