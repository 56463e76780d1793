/*
 * Command-line entry point that reads positional arguments, builds a Generator from them and runs
 * one of three generation modes. It first needs at least six arguments and parses the second as
 * the mode, then copies the project name, directory and package settings into the generator. The
 * mode and the exact argument count together choose between generating a whole module, an Action
 * or a Manager.
 */
package fd.util.gencode;

public class GeneratorMain 
{
	/**
	 * GeneratorMain: 代码生成器
	 * 输入参数： 
	 * 1. 项目名；
	 *        2. type=1: 新建模块；
	 *	         type=2: 新建模块中的Action；
	 *         type=3: 新建模块中的Manager；
	 * 3. 项目目录；
	 * 4. package前缀；
	 * 5. 模块package名；
	 * 6. 模块名；
	 * 7. BaseAction名；
	 * 8. BaseManager名；
	 */
	public static void main(String[] args) 
	{
		Generator gen = new Generator();
		
		// Fewer than six arguments stops here, before any of args[0] through args[5] is read.
		if (args.length < 6)
		{
			System.out.println("必须输入参数！");
			return;
		}
		
		for (int i=0; i<args.length; i++)
		{
			System.out.println("args["+i+"]= "+args[i]);
		}
		
		int type = -1;
		try
		{
			// A non-numeric mode leaves type at -1, which matches no branch and ends in the error
			// message.
			type = (new Integer(args[1])).intValue();
		}
		catch (Exception e)
		{
			type = -1;
		}
		
		// 项目名
		String project_name 			= args[0].trim();
		// 项目目录
		String project_dir 			= args[2].trim();
		// Forward slashes become backslashes, so "c:/proj" becomes "c:\proj".
		project_dir = Generator.replace(project_dir, "/", "\\");
		// package前缀
		String package_prefix 		= args[3].trim().toLowerCase();
		// 模块package名
		String module_pkg_name 		= args[4].trim().toLowerCase();
		// 模块名
		String module_name 			= args[5].trim();
		// Action名
		String baseaction  	 		= null;
		// Manager名
		String basemanager   	 	= null;
		
		// Set Argument
		gen.setProject_name( project_name );
		gen.setProject_dir( project_dir );
		gen.setPackage_prefix_name( package_prefix );
		gen.setModule_package_name( module_pkg_name );
		
		// Module mode needs exactly eight arguments, so seven or nine fall through to the error
		// branch.
		if ( (type == 1) && (args.length == 8) ) 
		{
			baseaction  = args[6].trim();
			basemanager = args[7].trim();
			gen.setBaseaction_class( baseaction );
			gen.setBasemanager_class( basemanager );
			gen.genModule( module_name );
			System.out.println("-----> 生成模块成功！");
		}
		else
		if ( (type == 2) && (args.length == 7) ) 
		{
			// Action mode and Manager mode each need exactly seven arguments, the seventh naming
			// the base class.
			gen.setBaseaction_class( args[6].trim() );
			gen.genAction( module_name );
			System.out.println("-----> 生成"+module_name+"Action成功！");
		}
		else
		if ( (type == 3) && (args.length == 7) ) 
		{
			gen.setBasemanager_class( args[6].trim() );
			gen.genManager( module_name );
			System.out.println("-----> 生成"+module_name+"Manager成功！");
		}
		else
		{
			// A valid mode number with the wrong argument count also lands here.
			System.out.println("类型参数=[" + args[1] + "]错误！");
			return;
		}
	}						
}
