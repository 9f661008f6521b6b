package cloud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for AWS EC2, Azure sign-in and Azure Resource Manager, which are not rebuilt: one HTTPS
 * server on 127.0.0.1:443 that keeps their state in memory and answers the real SDKs' calls from it.
 * The JVM reaches it through stubs/hosts (jdk.net.hosts.file) and trusts it through stubs/cloud.jks
 * (javax.net.ssl.trustStore), which is also its key.
 */
public final class StandInCloud {

    /** EC2: the volume attached to each instance. */
    public static final Map<String, String> volumes = new HashMap<>();
    /** EC2: snapshots in the order made, each a map of snapshotId, volumeId, status, description and tag:KEY. */
    public static final Map<String, Map<String, String>> ec2Snapshots = new LinkedHashMap<>();
    /** Azure: resources as ARM answers them, by lower-case id: the seeded VMs and the snapshots made. */
    public static final Map<String, ObjectNode> armResources = new LinkedHashMap<>();

    private static final ObjectMapper JSON = new ObjectMapper();
    private static HttpsServer server;
    private static int nextId = 1;

    private StandInCloud() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StandInCloud::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Seeds an Azure VM whose managed OS disk is the given disk id. */
    public static synchronized void addAzureVm(String id, String diskId) {
        ObjectNode vm = JSON.createObjectNode().put("id", id).put("name", id.substring(id.lastIndexOf('/') + 1));
        vm.with("properties").with("storageProfile").with("osDisk").with("managedDisk").put("id", diskId);
        armResources.put(id.toLowerCase(), vm);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (host.startsWith("ec2.")) {
            ec2(exchange, form(body));
        } else if (host.startsWith("login.")) {
            // Issues a bearer token for any request to a login. host without checking the client
            // id, secret or tenant, whereas Microsoft's sign-in rejects wrong credentials.
            send(exchange, 200, "application/json", "{\"token_type\":\"Bearer\",\"access_token\":\"token-" + nextId++ + "\",\"expires_in\":\"3600\"}");
        } else {
            arm(exchange, exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body);
        }
    }

    private static void ec2(HttpExchange exchange, Map<String, String> call) throws IOException {
        String action = call.get("Action");
        StringBuilder xml = new StringBuilder();
        switch (action) {
            case "DescribeVolumes": {
                // Reads only the first filter's value, as an instance id, and ignores the filter's
                // name, whereas EC2 applies each filter by the name it is given.
                String volume = volumes.get(call.get("Filter.1.Value.1"));
                xml.append("<volumeSet>").append(volume == null ? "" : "<item><volumeId>" + volume + "</volumeId></item>").append("</volumeSet>");
                break;
            }
            case "CreateSnapshot": {
                Map<String, String> snapshot = new LinkedHashMap<>();
                snapshot.put("snapshotId", "snap-" + nextId++);
                snapshot.put("volumeId", call.get("VolumeId"));
                // New snapshots are completed at once, whereas EC2 reports a new snapshot as
                // pending until its data is copied.
                snapshot.put("status", "completed");
                snapshot.put("description", call.getOrDefault("Description", ""));
                for (int n = 1; call.containsKey("TagSpecification.1.Tag." + n + ".Key"); n++) {
                    snapshot.put("tag:" + call.get("TagSpecification.1.Tag." + n + ".Key"), call.get("TagSpecification.1.Tag." + n + ".Value"));
                }
                ec2Snapshots.put(snapshot.get("snapshotId"), snapshot);
                xml.append(snapshotXml(snapshot));
                break;
            }
            case "DescribeSnapshots": {
                List<String> ids = call.entrySet().stream().filter(e -> e.getKey().startsWith("SnapshotId."))
                        .map(Map.Entry::getValue).collect(Collectors.toList());
                String missing = ids.stream().filter(id -> !ec2Snapshots.containsKey(id)).findFirst().orElse(null);
                if (missing != null) {
                    snapshotNotFound(exchange, missing);
                    return;
                }
                xml.append("<snapshotSet>");
                ec2Snapshots.values().stream()
                        .filter(s -> ids.isEmpty() ? s.get("volumeId").equals(call.get("Filter.1.Value.1")) : ids.contains(s.get("snapshotId")))
                        .forEach(s -> xml.append("<item>").append(snapshotXml(s)).append("</item>"));
                xml.append("</snapshotSet>");
                break;
            }
            case "DeleteSnapshot":
                if (ec2Snapshots.remove(call.get("SnapshotId")) == null) {
                    snapshotNotFound(exchange, call.get("SnapshotId"));
                    return;
                }
                xml.append("<return>true</return>");
                break;
            default:
                ec2Error(exchange, "InvalidAction", "The action " + action + " is not valid for this web service.");
                return;
        }
        send(exchange, 200, "text/xml", "<" + action + "Response>" + xml + "</" + action + "Response>");
    }

    /**
     * The XML carries only the keys stored with the snapshot and lacks fields EC2 returns, such as
     * startTime, progress and ownerId.
     */
    private static String snapshotXml(Map<String, String> snapshot) {
        StringBuilder xml = new StringBuilder();
        StringBuilder tags = new StringBuilder();
        snapshot.forEach((key, value) -> {
            if (key.startsWith("tag:")) {
                tags.append("<item><key>").append(escape(key.substring(4))).append("</key><value>").append(escape(value)).append("</value></item>");
            } else {
                xml.append('<').append(key).append('>').append(escape(value)).append("</").append(key).append('>');
            }
        });
        return xml.append("<tagSet>").append(tags).append("</tagSet>").toString();
    }

    private static void snapshotNotFound(HttpExchange exchange, String id) throws IOException {
        ec2Error(exchange, "InvalidSnapshot.NotFound", "The snapshot '" + id + "' does not exist.");
    }

    private static void ec2Error(HttpExchange exchange, String code, String message) throws IOException {
        send(exchange, 400, "text/xml", "<Response><Errors><Error><Code>" + code + "</Code><Message>" + escape(message)
                + "</Message></Error></Errors></Response>");
    }

    /**
     * The api-version query is never read, whereas ARM rejects a request that lacks one.
     */
    private static void arm(HttpExchange exchange, String method, String path, String body) throws IOException {
        String key = path.toLowerCase();
        if (method.equals("PUT") && key.contains("/providers/microsoft.compute/snapshots/")) {
            ObjectNode snapshot = (ObjectNode) JSON.readTree(body);
            snapshot.put("id", path).put("name", path.substring(path.lastIndexOf('/') + 1));
            // The snapshot is marked Succeeded as soon as it is put, whereas ARM runs the creation
            // as a long-running operation.
            snapshot.with("properties").put("provisioningState", "Succeeded");
            armResources.put(key, snapshot);
            send(exchange, 200, "application/json", snapshot.toString());
        } else if (method.equals("DELETE")) {
            ObjectNode removed = armResources.remove(key);
            exchange.sendResponseHeaders(removed == null ? 204 : 200, -1);
            exchange.close();
        } else if (method.equals("GET") && armResources.containsKey(key)) {
            send(exchange, 200, "application/json", armResources.get(key).toString());
        } else {
            send(exchange, 404, "application/json", "{\"error\":{\"code\":\"ResourceNotFound\",\"message\":\"The resource " + path + " was not found.\"}}");
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
