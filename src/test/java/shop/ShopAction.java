package shop;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import fd.commons.web.ActionResult;
import fd.commons.web.ProjectAction;

/** An action in a package without a dot; its view root is /WEB-INF/jsp/shop/ under core version 11. */
public class ShopAction extends ProjectAction {

    public ActionResult list(HttpServletRequest request, HttpServletResponse response) {
        return null;
    }
}
