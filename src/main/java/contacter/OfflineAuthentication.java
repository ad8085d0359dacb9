/*
 * Builds a ContactsService logged in as the given account, using a password looked up by that user
 * id in an XML properties file under WEB-INF. A null id yields null.
 */
package contacter;

import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.util.AuthenticationException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class OfflineAuthentication {

  public ContactsService getService(String userId) throws IOException,
      AuthenticationException {
    if(userId != null) {
      ContactsService myService = new ContactsService("MyProject-CSync");
      myService.setUserCredentials(userId,readProperties().getProperty(userId));
      return myService;
    }
    return null;
  }

  private static Properties readProperties() throws IOException{
    Properties properties = new Properties();
    // The path is relative to the working directory, and the file is reread on every call.
    FileInputStream fis = new FileInputStream("WEB-INF/pwd.xml");
    properties.loadFromXML(fis);
    return properties;
  }
}
