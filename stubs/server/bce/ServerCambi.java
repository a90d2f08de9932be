// Stand-in for the ECB's daily reference rates server (eurofxref-daily.xml), which cannot be reached
// here: a small HTTP server on this machine that serves the same XML format, built from the rates in
// a data file (default stubs/server/bce/cambi.txt: "CODE rate" lines) and today's date.
// Start: java stubs/server/bce/ServerCambi.java [port] [rates file]; then point the app at it with the
// system property valute.indirizzo=http://127.0.0.1:PORT/
package bce;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

public class ServerCambi {
    private final HttpServer server;

    public ServerCambi(int porta, Path cambi) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        server.createContext("/", scambio -> {
            byte[] corpo = xmlfnz(cambi, LocalDate.now()).getBytes(StandardCharsets.UTF_8);
            scambio.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            scambio.sendResponseHeaders(200, corpo.length);
            try (OutputStream uscita = scambio.getResponseBody()) {
                uscita.write(corpo);
            }
        });
        server.start();
    }

    public int porta() {
        return server.getAddress().getPort();
    }

    public void ferma() {
        server.stop(0);
    }

    static String xmlfnz(Path cambi, LocalDate data) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<gesmes:Envelope xmlns:gesmes=\"http://www.gesmes.org/xml/2002-08-01\"")
            .append(" xmlns=\"http://www.ecb.int/vocabulary/2002-08-01/eurofxref\">\n")
            .append("\t<gesmes:subject>Reference rates</gesmes:subject>\n")
            .append("\t<Cube>\n\t\t<Cube time=\"").append(data).append("\">\n");
        for (String riga : Files.readAllLines(cambi)) {
            String[] parti = riga.trim().split("\\s+");
            if (parti.length != 2 || riga.startsWith("#")) continue;
            xml.append("\t\t\t<Cube currency=\"").append(parti[0]).append("\" rate=\"").append(parti[1]).append("\"/>\n");
        }
        return xml.append("\t\t</Cube>\n\t</Cube>\n</gesmes:Envelope>\n").toString();
    }

    public static void main(String[] argomenti) throws IOException {
        int porta = argomenti.length > 0 ? Integer.parseInt(argomenti[0]) : 8080;
        Path cambi = Path.of(argomenti.length > 1 ? argomenti[1] : "stubs/server/bce/cambi.txt");
        System.out.println("Cambi su http://127.0.0.1:" + new ServerCambi(porta, cambi).porta() + "/");
    }
}
