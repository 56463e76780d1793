/*
 * Carries the outcome of an action: a result type (SUCCESS, ERROR or BACK), one message field
 * shared by all three types, and navigation data. The no-argument constructor starts as SUCCESS.
 * The String constructor starts as ERROR with that message. setERROR and setBACK change the type
 * and overwrite the message, while the forward URI and the forward/redirect flag are set apart
 * from the type.
 */
package fd.commons.web;

/**
 * 执行动作的结果
 * 
 * 运行结果:SUCCESS、ERROR、BACK<br/>
 * 若是SUCCESS,则可以有一个提示信息tip<br/>
 * 若是ERROR,则有个错误信息<br/>
 * 若是BACK,则表示要回到参数中指定输入页面,同时有个提示信息<br/>
 * 
 *<br/><br/>
 * 执行成功则可能需要转发或者重定向<br/>
 * 转发到一个指定的URI<br/>
 * 默认是转发,也可以指定使用重定向
 */
public class ActionResult {
	
	public static final int SUCCESS = 0;
	public static final int ERROR = 1;
	public static final int BACK = 2;
	
	/** 动作结果 */
	private int type = -1;	
	/** BACK时要回到的输入页面 */
	private String input = null;			
	/** 提示消息 */
	private String tipMessage = null;			
	
	
	/** forward/重定向? */
	private boolean forward = true;
	/** forward到的URI(SUCCESS时) */
	private String forward_uri = null;
	/** 在出错页面点返回后跳到哪个uri */
	private String errorpage_back_uri = null;
	/** 在出错页面点返回后是否返回到来源URL */
	private boolean needBackToMe = false;
	
	public ActionResult() {
		type = SUCCESS;
		forward = true;
		needBackToMe = false;
	}
	public ActionResult(String errorMessage) {
		type = ERROR;
		forward = true;
		tipMessage = errorMessage;
		needBackToMe = false;
	}
	public int getResultType(){
		return this.type;
	}
	
	
	public void setSUCCESS() {
		this.type = SUCCESS;
	}
	public String getTipMessage() {
		return tipMessage;
	}
	/**
	 * Leaves errorpage_back_uri as any earlier call set it.
	 */
	public void setERROR(String errMsg) {
		type = ERROR;
		tipMessage = errMsg;
	}
	public void setERROR(String errMsg,String back_uri) {
		this.type = ERROR;
		this.tipMessage = errMsg;
		this.errorpage_back_uri = back_uri;
	}
	
	/**
	 * input is not cleared if the type later changes to SUCCESS or ERROR.
	 */
	public void setBACK(String input, String tipMsg) {
		this.type = BACK;
		this.tipMessage = tipMsg;
		this.input = input;
	}
	public String getBackPage(){
		return this.input;
	}
	
	public void setForwardUri(String uri) {
		// The one-argument form always picks forward over redirect.
		setForwardUri(uri, true);
	}
	public void setForwardUri(String uri, boolean isForward) {
		forward = isForward;
		forward_uri = uri;
	}
	public boolean isForward() {
		return forward;
	}
	public void setForward(boolean forward) {
		this.forward = forward;
	}
	public String getForwardUri() {
		return forward_uri;
	}
	public String getErrorpage_back_uri() {
		return errorpage_back_uri;
	}
	public void setErrorpage_back_uri(String errorpage_back_uri) {
		this.errorpage_back_uri = errorpage_back_uri;
	}
	public boolean isNeedBackToMe() {
		return needBackToMe;
	}
	public void setNeedBackToMe(boolean needBackToMe) {
		this.needBackToMe = needBackToMe;
	}
}
