/*
 * Renders every stored ContactLinksTable row as an HTML table, with the signed-in user's name and
 * a sign-out link at the top. Each value passes through escapeHtml before output. When no rows
 * exist, the response redirects to the welcome page instead. Any exception is emailed and
 * rethrown.
 */
package contacter;

import com.google.appengine.api.users.User;
import com.google.appengine.api.users.UserService;
import com.google.appengine.api.users.UserServiceFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.logging.Logger;

import javax.jdo.PersistenceManager;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ListSyncTableServlet extends HttpServlet {

	private static Logger log = 
	              Logger.getLogger(
	            		  ListSyncTableServlet.class.getName()
	               );
	@Override
	public void doPost(HttpServletRequest req,
			HttpServletResponse resp) throws IOException {

		try {			
			UserService userService = UserServiceFactory.getUserService();
			// Null when nobody is signed in; escapeHtml then prints the word "null".
			User user = userService.getCurrentUser();
			
			PersistenceManager pm = PMF.get().getPersistenceManager();
			// A JDOQL query with no filter, so it returns every row regardless of the current
			// user.
			String query = "select from " + ContactLinksTable.class.getName();
			List<ContactLinksTable> contactLinksTable = (List<ContactLinksTable>) pm.newQuery(query).execute();


			if(!contactLinksTable.isEmpty()){

				PrintWriter out = resp.getWriter();
				out.println("<HTML><TITLE>");
				out.println("Contacter - Back Up Sets</TITLE>");
				out.println("<HEAD><link type='text/css' rel='stylesheet' href='/stylesheets/main.css' />" );
				out.println("</HEAD><BODY>" );
				out.println("<h4 align='right'> Bienvenue, " 
						+ escapeHtml(user) 
						+ " (<a href='" 
						+ escapeHtml(userService.createLogoutURL(req.getRequestURI())) 
						+ "'>sign out"
						+ "</a>)</h4>");        	
				out.println("<h1 align='center'><img src='OrangeLogo.jpeg' align='center'>" +
				"C-Sync.</h1>");

				out.println("<table align='center' cellpadding='4' cellspacing='2' width='75%'>");

				out.println("<tr><td bgcolor='#cccccc'>Contact Name</td>" );
				out.println("<td bgcolor='#cccccc'>Repositoryy</td>" );
				out.println("<td bgcolor='#cccccc'>ID on repository" + "</td>" );
				out.println("<td bgcolor='#cccccc'>"+ "first.account@mail.example" + "</td>" );
				out.println("<td bgcolor='#cccccc'>"+ "second.account@mail.example" + "</td>" );

				for(ContactLinksTable contactLinksRec : contactLinksTable) {

					out.println("<tr>");
					out.println("<td>" + escapeHtml(contactLinksRec.getName()) + "</td>");
					out.println("<td>" + escapeHtml(contactLinksRec.getRepoName()) + "</td>");
					out.println("<td>" + escapeHtml(contactLinksRec.getIdOnRepo()) + "</td>");
					out.println("<td>" + escapeHtml(contactLinksRec.getTest3_gmail()) + "</td>");
					out.println("<td>" + escapeHtml(contactLinksRec.getTest4_gmail()) + "</td>");

				}

				out.println("</table></BODY></HTML>");

				// Closes the response writer once the whole page is written.
				out.close();  
					   

			} else {
				// location to go to if there are no contact links
				resp.sendRedirect("/welcome.jsp" + "?message=No Contact Links.");
			}
			// Reached after either branch, closing the persistence manager opened above.
			pm.close();
			

		} catch (Exception e) {

		// Failures are emailed as a stack trace and rethrown as RuntimeException.
		ErrorHandling.sendEMail(ErrorHandling.stackToString(e));
		throw new RuntimeException(e);
		}
	}

	// Escapes a value for safe output in HTML text and single-quoted attributes
	private static String escapeHtml(Object value) {
		// A null value renders as the literal text "null".
		if (value == null) {
			return "null";
		}
		// The ampersand is replaced first, so the entities added by the later replacements are not
		// escaped again: "<" becomes "&lt;", not "&amp;lt;".
		return value.toString()
				.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
