package in.blogspot.pricedropinfo.pricedrop;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: runs stubs/StoreStub.java on 127.0.0.1:443 over target/stub/catalogue.tsv, a copy of
 * stubs/catalogue.tsv that each test may change; the stores' host names reach it through the
 * hosts file and trust store that pom.xml gives the test JVM.
 */
class Stub {
    static final Path CATALOGUE = Paths.get("target/stub/catalogue.tsv");
    private static Process server;

    /** Starts the server once per JVM and resets the catalogue to stubs/catalogue.tsv. */
    static synchronized void start() throws Exception {
        Files.copy(Paths.get("stubs/catalogue.tsv"), CATALOGUE, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        if (listening()) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "-Djava.awt.headless=true", "stubs/StoreStub.java", CATALOGUE.toString(),
                "src/main/res/values/strings.xml", "target/stub/keystore.p12", "443")
                .redirectErrorStream(true).redirectOutput(new File("target/stub/server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; i < 300 && !listening(); i++) Thread.sleep(100);
        if (!listening()) throw new IllegalStateException("stand-in server did not start: see target/stub/server.log");
    }

    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sets a product's catalogue row (store, id, title, mrp, price), adding it when missing. */
    static void put(String store, String id, String title, int mrp, int price) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(CATALOGUE)) {
            if (!line.startsWith(store + "\t" + id + "\t")) lines.add(line);
        }
        lines.add(store + "\t" + id + "\t" + title + "\t" + mrp + "\t" + price + "\thttps://images.stub.test/img/" + id + ".png");
        Files.write(CATALOGUE, lines);
    }
}
