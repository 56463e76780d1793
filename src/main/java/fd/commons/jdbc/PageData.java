/*
 * Holds paging state that starts on page 1 with DEFAULT_PAGE_SIZE rows, and derives the row range
 * and page count from it. HTML rendering is left to subclasses.
 */
package fd.commons.jdbc;

/**
 * 具有分页功能的数据集
 */
public class PageData implements Page
{
	
	//默认页面大小
	public static int DEFAULT_PAGE_SIZE = DBInitProperty.getInt("page_size", 15);
	protected int totalSize;
	/**
	 * The default is copied when the object is created.
	 */
	protected int pageSize = DEFAULT_PAGE_SIZE;
	protected int currPage = 1;
	
	public PageData()
	{
	}
	
	
	public int getBeginOfPage()
	{
		// Zero-based offset: page 3 with size 15 gives 30, and page 1 or below gives 0.
		return currPage > 1 ? (currPage - 1) * pageSize : 0;
	}
	
	
	public int getCurrPage()
	{
		return currPage;
	}
	
	
	public int getEndOfPage()
	{
		// The end is exclusive, e.g. 30 + 15 gives 45.
		return getBeginOfPage() + getPageSize();
	}
	
	
	public int getPageCount()
	{
		// Rounds up, e.g. 31 rows at size 15 give 3 pages. pageSize must be non-zero.
		return ( (totalSize + pageSize - 1) / pageSize);
	}
	
	
	public int getPageSize()
	{
		return pageSize;
	}
	
	
	public int getTotalSize()
	{
		return totalSize;
	}
	
	
	public void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
	}
	
	
	public void setCurrPage(int currPage)
	{
		this.currPage = currPage;
	}
	
	
	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}
	
	
	/**
	 * 生成分页html代码
	 * @return String
	 */
	public String getPageHtml(String formId, String formAction)
	{
		throw new RuntimeException("该方法需要在子类中重载！");
	}
}
