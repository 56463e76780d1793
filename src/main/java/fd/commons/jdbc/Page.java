/*
 * Paging contract: current page, page size and total rows, with derived page count, row range and
 * HTML navigation.
 */
package fd.commons.jdbc;

public interface Page
{
	
	public int getCurrPage();
	public void setCurrPage(int currPage);
	public int getPageSize();
	public void setPageSize(int pageSize);
	public int getTotalSize();
	public void setTotalSize(int totalSize);
	public int getPageCount();
	public int getBeginOfPage();
	public int getEndOfPage();
	public String getPageHtml(String formId, String formAction);
}
