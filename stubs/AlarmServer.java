// Stand-in for the Pod Server (POST /api/alarm-sync) and the Worker (POST /api/alarm, answered 401
// without "Authorization: Bearer TOKEN"), both on one port: java stubs/AlarmServer.java PORT TOKEN
// Each path keeps and prints the last alarm it accepted, and answers GET with it.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class AlarmServer {
    static final String W = "\\s*", TEXT = "\"(?:[^\"\\\\]|\\\\.)*\"";
    // SyncCore's body: {"nextAlarmAt": an ISO instant or null, "label": text or null, "deviceId": text}
    static final Pattern ALARM = Pattern.compile(W + "\\{" + W + "\"nextAlarmAt\"" + W + ":" + W
            + "(null|\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(\\.\\d+)?Z\")" + W + "," + W + "\"label\"" + W + ":" + W
            + "(null|" + TEXT + ")" + W + "," + W + "\"deviceId\"" + W + ":" + W + TEXT + W + "}" + W);

    public static void main(String[] args) throws Exception {
        Map<String, String> kept = new HashMap<>();
        HttpServer http = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        for (String path : new String[] {"/api/alarm-sync", "/api/alarm"}) {
            http.createContext(path, ex -> {
                String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
                int code = 200;
                if (ex.getRequestMethod().equals("GET")) {
                    body = kept.getOrDefault(path, "null");
                } else if (path.equals("/api/alarm")
                        && !("Bearer " + args[1]).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    code = 401;
                } else if (!ALARM.matcher(body).matches()) {
                    code = 400;
                } else {
                    kept.put(path, body);
                    System.out.println(path + " " + body);
                }
                byte[] out = body.getBytes("UTF-8");
                ex.sendResponseHeaders(code, out.length);
                ex.getResponseBody().write(out);
                ex.close();
            });
        }
        http.start();
    }
}
