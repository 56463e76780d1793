package fd.commons.web;

/**
 * The result type taken by WebCoreAction.render.
 */
public class AjaxResult {
}
