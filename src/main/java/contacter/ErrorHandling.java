/*
 * Turns an exception's stack trace into text, and mails a given body from and to one fixed address
 * with a fixed subject, using JavaMail's default Session and Transport.send.
 */
package contacter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Reports an error to the app's administrator through App Engine's mail service.
 */
public class ErrorHandling {

	private static final Logger log = Logger.getLogger(ErrorHandling.class
			.getName());

	public static String stackToString(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static void sendEMail(String msgBody) {
		Session session = Session.getDefaultInstance(new Properties(), null);
		try {
			Message msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress("admin@mail.example"));
			msg.addRecipient(Message.RecipientType.TO, new InternetAddress(
					"admin@mail.example"));
			msg.setSubject("Contacter error");
			msg.setText(msgBody);
			Transport.send(msg);
		} catch (MessagingException e) {
			// A failed send is only logged here, body included, so a caller never gets a
			// MessagingException and the report then exists only in this log.
			log.log(Level.SEVERE, "Could not mail the error: " + msgBody, e);
		}
	}
}
