package fd.util.codecheck;

/**
 * 静态分析检查代码是否满足约定的规则
 */
public class ServiceChecker
{

    /**
     * 检查指定的文件中（service代码），所有的public方法的第一句代码是否都是参数验证。
     * 尚未实现，始终返回false。
     * @param full_filename （service代码） 文件的全路径名称
     * @return boolean true 规范； false 不规范
     */
    public boolean publicMethodChecker(String full_filename)
    {
        // The file is never opened, so even a missing path returns false.
        return false;
    }
}
