// Replacement for the app's PHP server, which can't be had here (see the class comment).
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Replacement for the app's PHP server, which can't be had here. It answers the app's endpoints
 * (app/X.php under /app1/ and /mistika.space1/) from its own memory, seeded from
 * stubs/datos/semilla.txt, on 127.0.0.1 port 80 and, with TLS from stubs/servidor.p12, port 443.
 * stubs/hosts points the app's server names here. Like any billing stand-in it never marks a cita
 * paid: only a test's own call to fijarPago does.
 */
public class ServidorReemplazo implements HttpHandler {

    private static final String DATOS = System.getProperty("servidor.datos", "stubs/datos");
    private static final String CLAVE = "reemplazo";
    private static ServidorReemplazo instancia;

    private final Map<String, Map<String, String>> usuarios = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<String[]> subtemas = new ArrayList<>();
    private final List<String[]> fechas = new ArrayList<>();
    private final Map<String, Map<String, String>> citas = new LinkedHashMap<>();
    private final List<Map<String, String>> mensajes = new ArrayList<>();
    private String horario = "";

    public static void main(String[] args) throws Exception {
        iniciar();
        System.out.println("Servidor de reemplazo en http://127.0.0.1:80 y https://127.0.0.1:443");
    }

    /** Starts the replacement once; it stays up for the JVM's life. */
    public static synchronized void iniciar() throws Exception {
        if (instancia != null) {
            return;
        }
        ServidorReemplazo servidor = new ServidorReemplazo();
        servidor.cargarSemilla();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", servidor);
        http.start();
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Paths.get(DATOS).getParent().resolve("servidor.p12").toFile())) {
            almacen.load(in, CLAVE.toCharArray());
        }
        KeyManagerFactory claves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        claves.init(almacen, CLAVE.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(claves.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", servidor);
        https.start();
        instancia = servidor;
    }

    /** A test's own call: the payment that happens on the shop's web page, outside the app. */
    public static void fijarPago(String codigo, String pago) {
        synchronized (instancia) {
            instancia.citas.get(codigo).put("pago", pago);
        }
    }

    /** The token stored for a user, or null. */
    public static String token(String idAlias) {
        synchronized (instancia) {
            return instancia.tokens.get(idAlias);
        }
    }

    /** What the endpoint answers to these parameters, as over HTTP. */
    public static String responder(String endpoint, Map<String, String> p) {
        synchronized (instancia) {
            return instancia.atender(endpoint, p);
        }
    }

    private void cargarSemilla() throws IOException {
        for (String linea : Files.readAllLines(Paths.get(DATOS, "semilla.txt"), StandardCharsets.UTF_8)) {
            if (linea.isEmpty() || linea.startsWith("#")) {
                continue;
            }
            String[] c = linea.split("\\|", -1);
            switch (c[0]) {
                case "usuario":
                    usuarios.put(c[1], fila("idAlias", c[1], "correo", c[2], "contrasena", c[3],
                            "success", c[4], "validar", c[5], "carrera", c[6]));
                    break;
                case "subtema":
                    subtemas.add(new String[]{c[1], c[2], c[3]});
                    break;
                case "horario":
                    horario = c[1];
                    break;
                case "fecha":
                    fechas.add(new String[]{c[1], dia(c[2]), c[3]});
                    break;
                case "cita":
                    citas.put(c[1], fila("codigo", c[1], "idAlias", c[2], "idAsesor", c[3], "tema", c[4],
                            "fechaCitaRealizada", LocalDate.now().toString(), "fechaCita", dia(c[5]),
                            "horaCita", c[6], "pago", "PENDIENTE", "anulada", "0"));
                    break;
                case "mensaje":
                    mensajes.add(fila("idEmisor", c[1], "idReceptor", c[2], "tema", c[3], "mensaje", c[4],
                            "horaMensajeEnviado", c[5], "rutaImagen", c[6], "errorEnvio", c[7], "contestado", c[8]));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath().replaceAll("/+", "/");
        int i = ruta.indexOf("/app/");
        String nombre = i < 0 ? "" : ruta.substring(i + 5);
        byte[] cuerpo;
        int estado = 200;
        if (nombre.endsWith(".php")) {
            Map<String, String> p = parametros(ex.getRequestURI().getRawQuery());
            // A password is read only from a POST body, never from the URL.
            p.remove("contrasena");
            if ("POST".equals(ex.getRequestMethod())) {
                String texto = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String tipo = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                p.putAll(tipo.contains("json") ? objetoJson(texto) : parametros(texto));
            }
            String respuesta;
            synchronized (this) {
                respuesta = atender(nombre, p);
            }
            if (respuesta == null) {
                estado = 404;
                respuesta = "";
            }
            cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            Path archivo = Paths.get(DATOS, "imagenes").resolve(Paths.get("/" + nombre).getFileName() + "");
            if (!nombre.isEmpty() && Files.isRegularFile(archivo)) {
                cuerpo = Files.readAllBytes(archivo);
                ex.getResponseHeaders().set("Content-Type", "image/png");
            } else {
                estado = 404;
                cuerpo = new byte[0];
            }
        }
        ex.sendResponseHeaders(estado, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    /** Computes an endpoint's reply from the request and the state; null for an unknown one. */
    private String atender(String endpoint, Map<String, String> p) {
        List<Map<String, String>> filas = new ArrayList<>();
        Map<String, String> usuario = usuarios.get(p.getOrDefault("idAlias", ""));
        Map<String, String> cita = citas.get(p.getOrDefault("codigo", ""));
        switch (endpoint) {
            case "ingresarUsuario.php":
                if (usuario != null && usuario.get("contrasena").equals(p.get("contrasena"))) {
                    return json(fila("success", usuario.get("success"), "validar", usuario.get("validar")));
                }
                return json(fila("success", "0", "validar", "0"));
            case "tokenInsertarActualizar.php":
                tokens.put(p.get("id"), p.get("token"));
                return "{\"success\":true}";
            case "eliminarToken.php":
                return "{\"success\":" + (tokens.remove(p.get("idToken")) != null) + "}";
            case "consultarUsuario.php":
                return json(fila("success", usuario != null ? "1" : "0"));
            case "registrarUsuario.php":
                for (Map<String, String> u : usuarios.values()) {
                    if (u.get("idAlias").equals(p.get("idAlias")) || u.get("correo").equals(p.get("correo"))) {
                        return "{\"success\":false}";
                    }
                }
                usuarios.put(p.get("idAlias"), fila("idAlias", p.get("idAlias"), "correo", p.get("correo"),
                        "contrasena", p.get("contrasena"), "success", "2", "validar", "0", "carrera", ""));
                return "{\"success\":true}";
            case "actualizarContraseña.php":
                for (Map<String, String> u : usuarios.values()) {
                    if (u.get("correo").equals(p.get("correo"))) {
                        u.put("contrasena", p.get("contrasena"));
                        return "{\"success\":true}";
                    }
                }
                return "{\"success\":false}";
            case "obtenerAsesoresCarrera.php":
                for (Map<String, String> u : usuarios.values()) {
                    if (u.get("success").equals("1") && u.get("carrera").equals(p.get("carrera"))) {
                        filas.add(fila("idAlias", u.get("idAlias")));
                    }
                }
                return json(filas);
            case "obtenerSubtemasLinea.php":
                for (String[] s : subtemas) {
                    if (s[0].equals(p.get("linea"))) {
                        filas.add(fila("subtema", s[1], "idAsesor", s[2]));
                    }
                }
                return json(filas);
            case "obtenerFecha.php":
            case "obtenerHorariosAsesor.php":
                for (String[] f : fechas) {
                    if (f[0].equals(p.get("asesor")) && endpoint.equals("obtenerFecha.php")) {
                        filas.add(fila("fechaConfigurada", f[1]));
                    } else if (f[0].equals(p.get("asesor")) && f[1].equals(p.get("fechaConfigurada"))) {
                        filas.add(fila("idPosicionHorario", f[2]));
                    }
                }
                return json(filas);
            case "obtenerHorarioGeneral.php":
                return json(List.of(fila("hora", horario)));
            case "obtenerHorarioAgendado.php":
                for (Map<String, String> c : citas.values()) {
                    if (c.get("idAsesor").equals(p.get("idAsesor")) && c.get("fechaCita").equals(p.get("fechaCita"))
                            && c.get("anulada").equals("0")) {
                        filas.add(fila("horaCita", c.get("horaCita")));
                    }
                }
                return json(filas);
            case "registrarCita.php":
                Map<String, String> nueva = new LinkedHashMap<>(p);
                nueva.put("pago", "PENDIENTE");
                nueva.put("anulada", "0");
                citas.put(p.get("codigo"), nueva);
                return "{\"success\":true}";
            case "obtenerDatosCita.php":
                if (cita == null || cita.get("anulada").equals("1")) {
                    return json(List.of(fila("validar", "0")));
                }
                return json(List.of(fila("validar", "1", "idAsesor", cita.get("idAsesor"), "tema", cita.get("tema"),
                        "fechaCitaRealizada", cita.get("fechaCitaRealizada"), "fechaCita", cita.get("fechaCita"),
                        "horaCita", cita.get("horaCita"))));
            case "registrarCitaAnulada.php":
                if (cita != null) {
                    cita.put("anulada", "1");
                    cita.put("motivo", p.get("motivo"));
                }
                return "{\"success\":" + (cita != null) + "}";
            case "consultarPago.php":
                return json(fila("pago", cita == null ? "0" : cita.get("pago")));
            case "consultarDatosPagados.php":
                if (cita != null) {
                    filas.add(fila("idAsesor", cita.get("idAsesor"), "tema", cita.get("tema")));
                }
                return json(filas);
            case "enviarMensaje.php":
                mensajes.add(fila("idEmisor", p.get("emisor"), "idReceptor", p.get("receptor"), "tema", p.get("tema"),
                        "mensaje", p.get("mensaje"),
                        "horaMensajeEnviado", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                        "rutaImagen", p.getOrDefault("urlApp", ""), "errorEnvio", "" + !p.get("mensaje").contains("@"),
                        "contestado", "0"));
                return "{\"success\":true}";
            case "obtenerMensaje.php":
                for (Map<String, String> m : mensajes) {
                    boolean ida = m.get("idEmisor").equals(p.get("idEmisor")) && m.get("idReceptor").equals(p.get("idReceptor"));
                    boolean vuelta = m.get("idEmisor").equals(p.get("idReceptor")) && m.get("idReceptor").equals(p.get("idEmisor"));
                    if ((ida || vuelta) && m.get("tema").equals(p.get("tema"))) {
                        filas.add(m);
                    }
                }
                return json(filas);
            case "obtenerChatUsuario.php":
                Map<String, Map<String, String>> ultimos = new LinkedHashMap<>();
                for (Map<String, String> m : mensajes) {
                    if (m.get("idReceptor").equals(p.get("idReceptor"))) {
                        // Each conversation is seen from the user: idEmisor = the user, idReceptor = the other party.
                        Map<String, String> chat = new LinkedHashMap<>(m);
                        chat.put("idEmisor", m.get("idReceptor"));
                        chat.put("idReceptor", m.get("idEmisor"));
                        ultimos.remove(m.get("idEmisor") + "|" + m.get("tema"));
                        ultimos.put(m.get("idEmisor") + "|" + m.get("tema"), chat);
                    }
                }
                return json(new ArrayList<>(ultimos.values()));
            case "actualizarMensajes.php":
                // Marks read what the other party (idReceptor) sent to the user (idEmisor) in that tema.
                for (Map<String, String> m : mensajes) {
                    if (m.get("idEmisor").equals(p.get("idReceptor")) && m.get("idReceptor").equals(p.get("idEmisor"))
                            && m.get("tema").equals(p.get("tema"))) {
                        m.put("contestado", "1");
                    }
                }
                return "{\"success\":true}";
            case "obtenerUltimaImagenMensajeUsuarios.php":
                for (Map<String, String> m : mensajes) {
                    if (m.get("idEmisor").equals(p.get("idEmisor")) && m.get("idReceptor").equals(p.get("idReceptor"))
                            && m.get("tema").equals(p.get("tema"))) {
                        filas.add(m);
                    }
                }
                return json(filas.isEmpty() ? filas : List.of(fila("rutaImagen", filas.get(filas.size() - 1).get("rutaImagen"))));
            default:
                return null;
        }
    }

    private static String dia(String desdeHoy) {
        return LocalDate.now().plusDays(Integer.parseInt(desdeHoy)).toString();
    }

    private static Map<String, String> fila(String... pares) {
        Map<String, String> fila = new LinkedHashMap<>();
        for (int i = 0; i < pares.length; i += 2) {
            fila.put(pares[i], pares[i + 1]);
        }
        return fila;
    }

    private static Map<String, String> parametros(String consulta) {
        Map<String, String> p = new HashMap<>();
        if (consulta != null) {
            for (String par : consulta.split("&")) {
                int igual = par.indexOf('=');
                if (igual > 0) {
                    p.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                            URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return p;
    }

    /** Reads a flat JSON object of string values, as the app's Volley requests send. */
    private static Map<String, String> objetoJson(String texto) {
        Map<String, String> p = new HashMap<>();
        List<String> cadenas = new ArrayList<>();
        StringBuilder actual = null;
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            if (actual == null) {
                if (c == '"') {
                    actual = new StringBuilder();
                }
            } else if (c == '\\') {
                char e = texto.charAt(++i);
                if (e == 'u') {
                    actual.append((char) Integer.parseInt(texto.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    actual.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
                }
            } else if (c == '"') {
                cadenas.add(actual.toString());
                actual = null;
            } else {
                actual.append(c);
            }
        }
        for (int i = 0; i + 1 < cadenas.size(); i += 2) {
            p.put(cadenas.get(i), cadenas.get(i + 1));
        }
        return p;
    }

    private static String json(Map<String, String> fila) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : fila.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(cadena(e.getKey())).append(':');
            boolean logico = e.getKey().equals("errorEnvio");
            sb.append(logico ? e.getValue() : cadena(e.getValue()));
        }
        return sb.append('}').toString();
    }

    private static String json(List<Map<String, String>> filas) {
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, String> fila : filas) {
            sb.append(sb.length() > 1 ? "," : "").append(json(fila));
        }
        return sb.append(']').toString();
    }

    private static String cadena(String valor) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : String.valueOf(valor).toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
