// Stand-in for Amazon RDS's CreateDBSnapshot and DescribeDBSnapshots on port 443.
// From the root: java stubs/RdsStub.java INSTANCE...
import com.sun.net.httpserver.*;
import java.net.*;
import java.util.*;
import javax.net.ssl.SSLContext;

public class RdsStub {

  public static void main(String[] args) throws Exception {
    // snapshot id -> creation time
    Map<String, Long> snapshots = new HashMap<>();
    System.setProperty("javax.net.ssl.keyStore", "stubs/rds.p12");
    System.setProperty("javax.net.ssl.keyStorePassword", "rdsstub");
    HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/", exchange -> {
      Map<String, String> form = new HashMap<>();
      // Credentials and request signature go unchecked here, unlike RDS, which rejects unsigned
      // calls.
      for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
        String[] kv = pair.split("=", 2);
        form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
      }
      String action = form.get("Action");
      String id = form.get("DBSnapshotIdentifier");
      String instance = form.get("DBInstanceIdentifier");
      String result = null;
      if (action.equals("CreateDBSnapshot") && Arrays.asList(args).contains(instance)) {
        snapshots.put(id, System.currentTimeMillis());
        result = snapshot(id, snapshots.get(id));
      } else if (action.equals("DescribeDBSnapshots")) {
        // An unknown snapshot id gives an empty list in this stub, unlike RDS, which answers a
        // missing identifier with a DBSnapshotNotFound error.
        result = tag("DBSnapshots", snapshots.containsKey(id) ? snapshot(id, snapshots.get(id)) : "");
      }
      // Anything else is refused as DBInstanceNotFound.
      byte[] body = (result != null ? tag(action + "Response", tag(action + "Result", result))
          : tag("ErrorResponse", tag("Error", tag("Code", "DBInstanceNotFound")
          + tag("Message", "DBInstance " + instance + " not found.")))).getBytes("UTF-8");
      exchange.sendResponseHeaders(result != null ? 200 : 404, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  // A snapshot becomes available 10 s after it was created.
  private static String snapshot(String id, long created) {
    String status = System.currentTimeMillis() - created < 10000 ? "creating" : "available";
    return tag("DBSnapshot", tag("DBSnapshotIdentifier", id) + tag("Status", status));
  }

  private static String tag(String name, Object content) {
    return "<" + name + ">" + content + "</" + name + ">";
  }
}
