/*
 * On POST, takes the source account id from the request, authenticates it through
 * OfflineAuthentication, has ContactsActions print all of its contacts, and redirects to the
 * welcome page. Authentication and service errors are rethrown as RuntimeException.
 */
package contacter;

import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrintContactsServlet extends HttpServlet {
  
  private static final Logger log =
      Logger.getLogger(PrintContactsServlet.class.getName());
  public void doPost(HttpServletRequest req, HttpServletResponse resp) throws
      IOException {
    // Parsed the same way as in DoSyncServlet: the text before the first "(", trimmed. Without a
    // "(", substring throws.
    String userIdFrom = req.getParameter("userIdFrom").substring(0,
        req.getParameter("userIdFrom").indexOf("(")).trim();
    log.info("Initiated listing of " + userIdFrom);
    ContactsService serviceFrom = null;
    try {
      serviceFrom = new OfflineAuthentication().getService(userIdFrom);
    } catch (AuthenticationException e1) {
      // Login failures stop the request before any contacts are listed.
      e1.printStackTrace();
      throw new RuntimeException(e1);
    }
    try {
      ContactsActions.printAllContacts(serviceFrom);
    } catch (ServiceException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    resp.sendRedirect("/welcome.jsp");
  }
}
