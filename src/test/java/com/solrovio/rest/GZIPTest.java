package com.solrovio.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import CROSS.global.Globals;
import CROSS.http.HttpRequest;

import client.StandInServer;

import java.nio.charset.StandardCharsets;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.junit.jupiter.api.Test;

class GZIPTest {

    @Test
    void gzipCodedAnswersAreReadBackIntact() throws Exception {
        // This must run first because it sets destination.host, which the target URL reads; later
        // calls reuse the one server.
        StandInServer.start();
        HttpRequest req = HttpRequest.newRequest("NOPE");
        // Without a VID line, the server records "null" as customer 5's VID, so any later request
        // for customer 5 in this run that sends a VID gets 401.
        req.setBASE64MimeMultiPartResponseIntoBody("HD0rS", MediaType.TEXT_PLAIN, "req: NOPE\nCID: 5\n".getBytes(StandardCharsets.UTF_8), false);
        FormDataMultiPart body = req.getMultiPartRequest();

        Response r = ClientBuilder.newClient(new ClientConfig().register(GZIPReaderInterceptor.class).register(MultiPartFeature.class))
                .target("https://" + System.getProperty("destination.host") + "/CROSS/rest/L17/REQ/2").request()
                .post(Entity.entity(body, body.getMediaType()));

        assertEquals("gzip", r.getHeaderString("Content-Encoding"));
        FormDataMultiPart answer = r.readEntity(FormDataMultiPart.class);
        // The reply status is 400 but goes unchecked; only the text matters here.
        assertEquals("unknown request NOPE", new String(Globals.getContentAsBytes(answer.getField("STATUS")), StandardCharsets.UTF_8));
    }
}
