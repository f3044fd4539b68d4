package CROSS.http;

import CROSS.global.Globals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * A named CROSS request (or answer): headers, and a multipart body whose parts carry base64 data.
 * Client and server use it the same way.
 */
public class HttpRequest {
    private final Map<String, Object> headers = new LinkedHashMap<>();
    private final FormDataMultiPart multiPart = new FormDataMultiPart();
    private String requestPath = "/1";
    private byte[] content = new byte[0];
    private Response response;

    private HttpRequest() {
    }

    /**
     * @return a request with header "req" = name, path "/1" and an empty body
     */
    public static HttpRequest newRequest(String name) {
        HttpRequest r = new HttpRequest();
        r.setHeader("req", name);
        return r;
    }

    public String getHeader(String name) {
        Object v = headers.get(name);
        return v == null ? null : v.toString();
    }

    public Map<String, Object> getHeaders() {
        return headers;
    }

    public void setHeader(String name, Object value) {
        headers.put(name, value);
    }

    /**
     * Serialises the headers into the content, one "name: value" line each.
     */
    public void prepareRequest() {
        StringBuilder sb = new StringBuilder();
        headers.forEach((k, v) -> sb.append(k).append(": ").append(v).append('\n'));
        content = sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    public byte[] getContentAsArray() {
        return content;
    }

    /**
     * Adds a form-data part holding the base64 of data (gzipped first when compress).
     *
     * @return a 200 response whose entity is the multipart body
     */
    public Response setBASE64MimeMultiPartResponseIntoBody(String name, String mediaType, byte[] data, boolean compress)
            throws IOException {
        byte[] bytes = data;
        if (compress) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bo)) {
                gz.write(data);
            }
            bytes = bo.toByteArray();
        }
        FormDataBodyPart part = new FormDataBodyPart(name, Base64.getEncoder().encodeToString(bytes), MediaType.valueOf(mediaType));
        if (compress) {
            part.getHeaders().putSingle(Globals.COMPRESSED_PART_HEADER, "gzip");
        }
        multiPart.bodyPart(part);
        return Response.ok(multiPart, multiPart.getMediaType()).build();
    }

    public void setBodyPart(BodyPart part) {
        multiPart.bodyPart(part);
    }

    public FormDataMultiPart getMultiPartRequest() {
        return multiPart;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String path) {
        requestPath = path;
    }

    public void setResponse(Response response) {
        this.response = response;
    }
}
