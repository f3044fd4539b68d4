package CROSS.client;

import CROSS.http.HttpRequest;

import java.util.Map;

import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;

/**
 * A server's answer to a CROSS request: the response and its body parts by name.
 */
public class CROSSHttpResponse {
    public Response response;
    public Map<String, FormDataBodyPart> mbp;

    /**
     * @param request the request answered; it keeps the response
     */
    public static CROSSHttpResponse newInstance(Response response, HttpRequest request, Map<String, FormDataBodyPart> mbp) {
        CROSSHttpResponse r = new CROSSHttpResponse();
        r.response = response;
        r.mbp = mbp;
        if (request != null) {
            request.setResponse(response);
        }
        return r;
    }
}
