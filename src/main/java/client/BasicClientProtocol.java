/*
 * Sends a client request to a REST server as a multipart POST and turns the HTTP status into
 * either a returned response or a Swing dialog that lets the user retry, cancel, or end the
 * program. Every processServerResponse overload fills in defaults and reaches the ten-argument
 * version. That version builds a headers part from the caller's request and wraps it in one or two
 * top-level requests. It posts them, either with an Expect 100-Continue probe first or in a single
 * post, and routes failing statuses through routePrompting and cancelOrTerminate. The dialog text
 * comes from the mTitles and mMsgs maps, keyed by status code, after the regex substitutions in
 * mReplace are applied. The deprecated static helpers at the end parse a raw MIME response body
 * with mime4j.
 */
package client;

import CROSS.client.CROSSHttpResponse;
import CROSS.concurrent.SingletonHelper;
import CROSS.global.Globals;
import CROSS.global.Os;
import CROSS.global.Strings;
import CROSS.global.Threading;
import CROSS.global.app.App0;
import CROSS.global.swing.SwingUtils;
import CROSS.http.HttpRequest;
import CROSS.log.LogInit;

import client.interf.ICROSSProtocol;
import client.interf.ISystemCheck;

import com.solrovio.rest.GZIPReaderInterceptor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.parser.ContentHandler;
import org.apache.james.mime4j.parser.MimeStreamParser;
import org.apache.james.mime4j.stream.BodyDescriptor;
import org.apache.james.mime4j.stream.Field;
import org.apache.logging.log4j.Logger;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.ContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.GZipEncoder;

/**
 * Defines a custom HttpClient response handler with the functionality to:
 * <li>Determine if a set of HTTP status codes is a failure condition </li>
 * <li>Provide a message to the user </li>
 * <li>Prompt the user as to whether to Retry, to Cancel or to Terminate the application</li>
 */
public class BasicClientProtocol implements ICROSSProtocol {
    
    /**
     * Fills the status-keyed message maps through commonHandlers before the customer data and the
     * ISystemCheck are stored, so the dialogs are ready as soon as construction ends.
     */
    public BasicClientProtocol(ISystemCheck.CustIDandLicName in, ISystemCheck sc)
    {
        mReplace = new HashMap<>(2);
        mTitles = new HashMap<>(10);
        mMsgs = new HashMap<>(10);
        commonHandlers();
        custIdAndLicName = in;
        this.sc = sc;
    }
        
    /**
     * Dialog titles keyed by the decimal text of an HTTP status code, for example "403". The mMsgs
     * map below uses the same keys for the message bodies.
     */
    protected final Map<String,String> mTitles;
    protected final Map<String,String> mMsgs;
    /**
     * Regular expression to replacement text, applied to every title and message by
     * replaceableValues just before a dialog is shown.
     */
    protected final HashMap<String,String> mReplace;

    /**
     * Registers the dialog title and message to show for an HTTP status code.
     * @param responseCode an integer value for the HTTP status code
     * @param title for example "Server Error!", for use in a Swing JOptionPane title 
     * @param msg the message text for use in a Swing JOptionPane
     */
    public void handle(int responseCode, String title, String msg) {
        // Keys are strings, not ints, so every lookup must use String.valueOf of the code.
        // Registering the same code again overwrites both its title and its message.
        String s = String.valueOf(responseCode).intern();
        mTitles.put(s, title);
        mMsgs.put(s, msg);
    }

    /**
     * Registers the titles and messages for the common server status codes.
     */
    public final void commonHandlers() {
        // The 403 message holds the literal placeholder ${CustomerNumber}. processServerResponse
        // later registers a pattern that swaps it for the current customer ID.
        handle(500, "Server Error!", "You are experiencing a general server error."
                + "  \n\nPlease call Acme Software, Inc. at 1-800-555-0100 to report this condition now so it can be resolved quickly.");
        handle(501, "GENERAL SERVER ERROR...", "A server condition is impacting your request on Acme Software, Inc. servers.\n\nPlease call 1-800-555-0100 to report this error.");
        handle(502, "Bad Gateway...", "A service is not located for your request at Acme Software, Inc. servers.\n\nPlease call 1-800-555-0100 to report this error.");
        handle(504, "Server Database Error...", "A server database error is impacting your request on Acme Software, Inc. servers.\n\nPlease call 1-800-555-0100 to report this error.");
        handle(505, "Storage Error...", "A storage condition is impacting your request on Acme Software, Inc. servers.\n\nPlease call 1-800-555-0100 to report this error.");
        handle(503, "SERVICE TEMPORARILY UNAVAILABLE...", "A temporary condition is impacting your request on Acme Software, Inc. servers.\n\nPlease click Retry to try your request again...");
        handle(401, "Customer Information is Incorrect...", "Your customer information does not match what we have on our system."
                + "  \n\nPlease call Acme Software, Inc. at 1-800-555-0100 to verify and correct this situation.");
        handle(403, "Your Acme Reader Subscription has Expired", "Your Acme Reader Subscription has expired."
                + "  \n\nPlease renew your 'Acme Reader Subscription' at shop.acme.example/renewal"
                + " \n\nNOTE:  You should provide this Customer#: ${CustomerNumber}.\n"
                + " in the Notes field on the checkout page."
                + "  \n\nIf expired for a long time, no renewal order or subscription may be found on your account:  "
                + "\n  In that case, you may renew by purchasing a new 'Acme Reader Subscription' "
                + "\n at shop.acme.example/renewal"
        );
    }
    
    /**
     * A hook allowing concrete implementations to set some run-time configured Message values (such as customer number)
     * @param key a regular expression to match for replacement
     * @param val a value to be used for replacement into a static message for the key.
     */
    public void setMsgValue(String key, String val) {
        // Because processServerResponse clears mReplace when it starts, a value set here before a
        // request is dropped once that request begins.
        mReplace.put(key, val);
    }
    
    /**
     * @param req a wrapper for an HttpRequest
     * @param parent a parent JFrame for modal JOptionPane.showOptionDialog use, may be null
     * @return a wrapper for an HttpResponse
     */
    @Override
    public CROSSHttpResponse processServerResponse(HttpRequest req, JFrame parent, boolean inTerminateContinuesAsOffline, Runnable doOnSuccess, ISystemCheck sc, boolean do100, boolean compressedRequest) {
        // Defaults the port to 8443, then passes control to the overload that picks the host.
        return processServerResponse(8443, req, parent, inTerminateContinuesAsOffline, doOnSuccess, sc, do100, compressedRequest);
    }

    @Override
    public CROSSHttpResponse processServerResponse(int port, HttpRequest req, JFrame parent, boolean inTerminateContinuesAsOffline, Runnable doOnSuccess, ISystemCheck sc, boolean do100, boolean compressedRequest) {
        // Uses the first session host, or the destination.host system property when it is set, and
        // always asks for the https scheme.
        String host = getSessionHost(0);
        return processServerResponse("https", host, port, req, parent, inTerminateContinuesAsOffline, doOnSuccess, sc, do100, compressedRequest);
    }

    @Override
    public CROSSHttpResponse processServerResponse(String host, int port, HttpRequest req, JFrame parent, boolean inTerminateContinuesAsOffline, Runnable doOnSuccess, ISystemCheck sc, boolean do100, boolean compressedRequest) {
        // Same as the port overload, but the caller supplies the host and the scheme stays https.
        return processServerResponse("https", host, port, req, parent, inTerminateContinuesAsOffline, doOnSuccess, sc, do100, compressedRequest);
    }

    @Override
    public CROSSHttpResponse processServerResponse(String protocol, String host, int port, HttpRequest req, JFrame parent
            , boolean inTerminateContinuesAsOffline, Runnable doOnSuccess, ISystemCheck sc) {
        // Turns off both the 100-Continue probe and the compressed-request flag.
        return processServerResponse(protocol, host, port, req, parent
                , inTerminateContinuesAsOffline, doOnSuccess, sc, false, false);
    }

    /**
     * Performs the request. Before a non-retry status is checked, it posts one or two multipart
     * entities. It returns a wrapped response, or null when attempts run out, the program is
     * shutting down, or a cancel path asks for offline mode. Any exception thrown inside an
     * attempt ends the loop and is rethrown as a RuntimeException whose message is the exception
     * text or the body of a bad-request reply.
     */
    public CROSSHttpResponse processServerResponse(String protocol, String host, int port, HttpRequest req, JFrame parent
            , boolean inTerminateContinuesAsOffline, Runnable doOnSuccess, ISystemCheck sc, boolean use100, boolean useCompressedRequests) {
        Os.Network.INSTANCE();
        Os.Network.pingAddr(host, 10000);
        // Drops any substitutions left from an earlier call. The customer-number pattern is added
        // again on every attempt inside the loop.
        mReplace.clear();
        HttpRequest topLevelRequest = null;
        HttpRequest topLevelRequest1 = null;
        HttpRequest topLevelRequest2 = null;
        CROSSHttpResponse crossResponse = null;
        // Stored in a field so that cancelOrTerminate, which receives no flag, can decide between
        // returning null and exiting the application.
        terminateContinuesAsOffline = inTerminateContinuesAsOffline;
        int result = 0;
        // Counts the attempts left. Each loop test uses one. Every path where the user chooses
        // Retry resets this count to max_tries, so retries driven by the user have no upper limit.
        int retry = max_tries;

        // The multipart feature is needed to send FormDataMultiPart entities and to read the reply
        // back with readEntity(FormDataMultiPart.class). The gzip interceptor and encoder handle
        // compressed bodies. The single Client built just below is reused by every attempt in this
        // call.
        ClientConfig config = new ClientConfig()
        .property("jersey.config.client.logging.verbosity", LoggingFeature.Verbosity.PAYLOAD_ANY)
        .property("jersey.config.client.logging.logger.level", java.util.logging.Level.FINEST.toString())
        .register(GZIPReaderInterceptor.class)
        .register(GZipEncoder.class, 1000)
        .register(MultiPartFeature.class);

        // Raises the JDK global logger to ALL so that the FINEST payload logging set up in the
        // config above is not filtered out.
        java.util.logging.Logger jul = java.util.logging.Logger.getGlobal();
        jul.setLevel(Level.ALL);
        
        // Connects directly.
            Client client = ClientBuilder.newClient(config);
            
        // Worked case with max_tries 3: the first test sees 3 and leaves 2, the second leaves 1,
        // the third leaves 0, and a fourth test fails. That allows three attempts unless a Retry
        // choice resets the count.
        while (retry-- > 0 && !Threading.isShuttingDown()) {
            System.gc();
            System.gc();
            try {   // to get a response from the server by posting a RESTful request
                    // Copy the request headers into a separate headers part that is sent
                    // along with the multi-part message body.
                HttpRequest hdrsPart = HttpRequest.newRequest(req.getHeader("req"));
                // Every header of the caller's request is copied into the separate headers part,
                // which is later Base64-encoded into the body, not sent as HTTP headers.
                Map<String, Object> requestHeaders = req.getHeaders();
                requestHeaders.entrySet().stream().
                        forEach((e) -> {
                    hdrsPart.setHeader(e.getKey(), e.getValue());
                });
                // On the first attempt retry is 2, and 2 < max_tries - 1 is false, so LicName is
                // skipped. From the second attempt on it is sent, URL-encoded as UTF-8.
                if (retry < (max_tries - 1)) {
                    hdrsPart.setHeader("LicName", URLEncoder.encode(custIdAndLicName.custLicName, "UTF-8"));
                }
                // VID is a hash of the customer ID and the localized licence name. CID is the
                // plain customer ID. PID is fixed at "1". A Retry after a 401 swaps
                // custIdAndLicName, so the next attempt's headers use the re-entered values.
                hdrsPart.setHeader("VID", Long.toString(Globals.getHashFor(custIdAndLicName.custID, Globals.localizedName(custIdAndLicName.custLicName, false))));
                hdrsPart.setHeader("CID", Integer.toString(custIdAndLicName.custID));
                hdrsPart.setHeader("PID", "1");
                hdrsPart.prepareRequest();
                // Builds two wrappers around the same encoded headers part. The first is used only
                // for the 100-Continue probe, and the second carries the real body.
                topLevelRequest1 = HttpRequest.newRequest("012");
                topLevelRequest2 = HttpRequest.newRequest("012");
                Response status = topLevelRequest1.setBASE64MimeMultiPartResponseIntoBody("HD0rS", MediaType.TEXT_PLAIN, hdrsPart.getContentAsArray(), false);
                topLevelRequest2.setBASE64MimeMultiPartResponseIntoBody("HD0rS", MediaType.TEXT_PLAIN, hdrsPart.getContentAsArray(), false);
                // Only the status of the first wrapper is checked, and both wrappers are prepared
                // only when it is 200.
                if (status.getStatus() == 200) {
                    topLevelRequest1.prepareRequest();
                    topLevelRequest2.prepareRequest();
                }
                // Customer number for the message templates.
                mReplace.put("\\$\\{CustomerNumber\\}", String.valueOf(custIdAndLicName.custID));

                // Only the second wrapper gets the caller's body parts, so the probe sent with
                // Expect 100-Continue carries just the headers part. The customer-number
                // substitution has already been registered above this step.
                for (BodyPart bp : req.getMultiPartRequest().getBodyParts()) {
                    topLevelRequest2.setBodyPart(bp);
                }
                // Without the probe, the caller's request path is overwritten with "/2". So a
                // later check for a path ending in "/1" can only match when use100 is true.
                if (!use100) {
                    req.setRequestPath("/2");
                }
                // A host such as "h:9000" keeps its own port, and a bare "h" with port 8443
                // becomes "h:8443".
                String hostAndPort = host.contains(":") ? host : host + ":" + port; // a host may carry its own port
                // Each target gets a fresh random r query value, so every attempt posts to a
                // distinct URL. The no-store cache control is set on the builders as well.
                WebTarget target1 = client.target(protocol + "://" + hostAndPort + "/CROSS/rest/L17")
                        .queryParam("r", String.valueOf(SingletonHelper.getRandom().nextLong()))
                        .path("REQ" + req.getRequestPath());
                WebTarget target2 = client.target(protocol + "://" + hostAndPort + "/CROSS/rest/L17")
                        .queryParam("r", String.valueOf(SingletonHelper.getRandom().nextLong()))
                        .path("REQ/2");
                if (use100) {
                    LOGGER.info("server request: " + target1.getUri().toURL().toExternalForm());
                }
                if (!use100) {
                    LOGGER.info("server request: " + target2.getUri().toURL().toExternalForm());
                }

                Invocation.Builder inv1;
                Invocation.Builder inv2;
                long timeStart = 0;
                long timeStop = 0;
                LOGGER.info("debug (1)");

                inv1 = target1.request(MediaType.MULTIPART_FORM_DATA_TYPE);
                inv2 = target2.request(MediaType.MULTIPART_FORM_DATA_TYPE);
               
                // Only the probe builder sends Expect: 100-Continue. Both builders accept any
                // type, keep the connection alive, follow redirects, and repeat the req header
                // from their own wrapper.
                if (use100) {
                    inv1 = inv1
                            .accept("*/*")
                            .header("Connection", "keep-alive")
                            .header("Expect", "100-Continue")
                            .header("req", topLevelRequest1.getHeader("req"))
                            .cacheControl(cc_none)
                            .property(ClientProperties.FOLLOW_REDIRECTS, true);
                }
                inv2 = inv2
                        .accept("*/*")
                        .header("Connection", "keep-alive")
                        .header("req", topLevelRequest2.getHeader("req"))
                        .cacheControl(cc_none)
                        .property(ClientProperties.FOLLOW_REDIRECTS, true);

                LOGGER.info("debug (2)");
                System.gc();
                Response response = null;
                FormDataMultiPart mpart;
                // Probe path: posts the headers-only entity and records its status in result. The
                // full post below runs only when that status is exactly 100. Otherwise this first
                // response is the one that gets evaluated.
                if (use100) {
                    mpart = topLevelRequest1.getMultiPartRequest();
                    Entity en = Entity.entity(mpart, mpart.getMediaType());
                    topLevelRequest = topLevelRequest1;
                    timeStart = System.currentTimeMillis();
                    inv1 = inv1.header("timeOfCall", Long.toString(timeStart));
                    response = inv1.post(en);
                    response.getHeaders().entrySet().stream().forEach((e1) -> {
                        String key = e1.getKey();
                        e1.getValue().stream().
                                map((o) -> (String) o).
                                forEach((value) -> {
                                    LOGGER.debug("FINAL HEADER->{}: {}", key, value);
                                });
                    });
                    result = response.getStatus();
                    timeStop = System.currentTimeMillis();
                }
                // Without the probe this post always runs. timeStart and timeStop bracket it, and
                // the setConnectionbps call further down uses that pair.
                if (result == 100 || !use100) {
                    if (use100) {
                        LOGGER.info("server request: " + target2.getUri().toURL().toExternalForm());
                    }
                    System.gc();
                    mpart = topLevelRequest2.getMultiPartRequest();
                    Entity en = Entity.entity(mpart, mpart.getMediaType());
                    topLevelRequest = topLevelRequest2;
                    timeStart = System.currentTimeMillis();
                    inv2 = inv2.header("timeOfCall", Long.toString(timeStart));
                    response = inv2.post(en);
                    timeStop = System.currentTimeMillis();
                }
                long sentAt;
                // The server's timeSent header is only logged. If there is no response, the local
                // start time is logged in its place.
                if (response != null) {
                    sentAt = Globals.responseHeaderAsLong(response.getHeaders(), "timeSent");
                } else {
                    sentAt = timeStart;
                }
                LOGGER.info("timeSent: {}", sentAt);
                // result is reset and read again from whichever response was kept last, so a 100
                // from the probe is replaced by the status of the second post.
                result = 0;
                if (response != null) {
                    result = response.getStatus();
                    Response.StatusType st = response.getStatusInfo();
                    LOGGER.info("HTTP response: {} - {}", result, st.getReasonPhrase());
                    LOGGER.debug("debug (6) Return Status: {} -- {}", st.getStatusCode(), st.getReasonPhrase());
                }
                if (result == HttpURLConnection.HTTP_MOVED_PERM
                        || result == HttpURLConnection.HTTP_MOVED_TEMP) {
                    int test = 1 / 0;
                    retry = max_tries;
                    continue;
                } else if (result < 400 && result >= 300) {
                    // Wait 5 sec, then try again.
                    Threading.mesleep(5000, true, true);
                    // Any 3xx other than 301 and 302 waits five seconds and uses up an attempt
                    // without prompting. After three such replies the loop ends and the method
                    // returns null.
                    continue;
                } else if (result == 411) {
                    // 411 and 400 are handled before the body is read, so a Cancel wraps the
                    // response with a null part map. Choosing Retry restores the full attempt
                    // count.
                    int resp = routePrompting(result, host, parent);
                    if (resp == 0) {
                        // Retry
                        retry = max_tries;
                        continue;
                    } else {   // Cancel
                        crossResponse = CROSSHttpResponse.newInstance(response, topLevelRequest, null);
                        return cancelOrTerminate(crossResponse, resp, returnCode);
                    }
                } else {
                    if (result == 400) {
                        int resp = routePrompting(result, host, parent);
                        if (resp == 0) {
                            // Retry
                            retry = max_tries;
                            continue;
                        } else {   // Cancel
                            crossResponse = CROSSHttpResponse.newInstance(response, topLevelRequest, null);
                            return cancelOrTerminate(crossResponse, resp, returnCode);
                        }
                    } else {
                        // Every status of 500 or higher prompts with the registered message, or
                        // with the generic unknown-error text for codes like 506 that have no
                        // entry.
                        if (result >= 500) {
                            int resp = routePrompting(result, host, parent);
                            if (resp == 0) {
                                // Retry
                                retry = max_tries;
                                continue;
                            } else {   // Cancel
                                crossResponse = CROSSHttpResponse.newInstance(response, topLevelRequest, null);
                                return cancelOrTerminate(crossResponse, resp, returnCode);
                            }
                        }
                    }
                }

                // Part name to first body part of the reply. It stays empty when there is no
                // response or when reading the multipart entity fails, because that failure is
                // only logged.
                Map<String, FormDataBodyPart> mrbp = new HashMap<>();
                if (response != null) {
                    try {
                        LOGGER.info("debug (7a)");
                        System.gc();
                        FormDataMultiPart mpr;
                        
                            // Reads the whole multipart body. The stream below copies each named
                            // field into mrbp and logs the byte length of any field that converts
                            // to a byte array.
                            mpr = response.readEntity(FormDataMultiPart.class);
                        
                        Map<String, List<FormDataBodyPart>> rFields = mpr.getFields();
                        rFields.keySet().stream()
                                .map((k) -> {
                                    mrbp.put(k, mpr.getField(k));
                                    return k;
                                })
                                .forEach((k) -> {
                                    byte[] b = mrbp.get(k).getValueAs(byte[].class);
                                    if (b != null) {
                                        LOGGER.debug("HAVE RESPONSE BLOB -> " + k + " of length: " + b.length);
                                    }
                                });
                        System.gc();
                        response.getHeaders().entrySet().stream().forEach((e1) -> {
                            String key = e1.getKey();
                            e1.getValue().stream().
                                    map((o) -> (String) o).
                                    forEach((value) -> {
                                        LOGGER.debug("FINAL HEADER->{}: {}", key, value);
                                    });
                        });
                    } catch (Exception e) {
                        LOGGER.warn(e.getMessage(), e);
                    } finally {
                        System.gc();
                    }
                }
                LOGGER.info("debug (7b)");
                // Only 4xx codes that were not already handled above reach this branch, for
                // example 401, 403 or 404. These keep the parsed parts when the user cancels.
                if (result < 500 && result >= 400) {
                    // routePrompting sends 403 to the expiry dialog, which uses Cancel as the
                    // default button.
                    if (result == 403) {
                        int resp = routePrompting(result, host, parent);
                        if (resp == 0) {
                            // Retry
                            retry = max_tries;
                            continue;
                        } else {
                            crossResponse = CROSSHttpResponse.newInstance(response, topLevelRequest, mrbp);
                            // Cancel on a request path ending in "/1" returns the wrapped response
                            // right away and skips cancelOrTerminate.
                            if (req.getRequestPath().endsWith("/1") && (resp == 1)) {
                                return crossResponse;
                            }
                            return cancelOrTerminate(crossResponse, resp, returnCode);
                        }
                    } else {
                        int resp = routePrompting(result, host, parent);
                        if (resp == 0) {
                            // Retry
                            retry = max_tries;
                            continue;
                        } else {   // Cancel
                            crossResponse = CROSSHttpResponse.newInstance(response, topLevelRequest, mrbp);
                            return cancelOrTerminate(crossResponse, resp, returnCode);
                        }
                    }
                } else if (result > 199 && result < 300) {
                    LOGGER.debug("Debug (7e)");
                    // Throughput is reported only for a plain 200 without the probe, using the
                    // start and stop times of the single full post.
                    if (!use100 && (result == 200)) {
                        sc.setConnectionbps(response, timeStart, timeStop);
                    }
                    // The success callback runs only for 2xx, and before the response wrapper is
                    // built. Statuses below 200 other than 100, and a 100 after the second post,
                    // fall through to the return without it.
                    if (doOnSuccess != null) {
                        doOnSuccess.run();
                    }
                    LOGGER.debug("Debug (9)");
                }

                // Builds the normal result, including 2xx replies and any status not caught by the
                // branches above.
                return CROSSHttpResponse.newInstance(response, topLevelRequest, mrbp);
            } catch (Throwable ex) {
                String respString = ex.getMessage();
                LOGGER.error(respString, ex);
                // For a bad-request exception, the server's error body replaces the exception
                // message as the text of the rethrown exception.
                if (ex instanceof BadRequestException) {
                    BadRequestException ex2 = (BadRequestException) ex;
                    respString = ex2.getResponse().readEntity(String.class);
                }
                throw new RuntimeException(respString);
            } finally {
                LOGGER.debug("Debug (10)");
            }
        }
        // Reached when attempts run out, mostly after repeated 3xx waits, or when Threading
        // reports shutdown before an attempt.
        return null;
    }

 
    static final Logger LOGGER = LogInit.getLogger();
    
    /**
     * The destination.host system property, when present, overrides the built-in list. Otherwise
     * the index is clamped to the last entry, so with one entry both 0 and 5 give hosts[0].
     */
    protected String getSessionHost(int current) {
        final String fixedHost = System.getProperty("destination.host");
        if (fixedHost != null) {
            return fixedHost;
        }
        if (current >= hosts.length) {
            return hosts[hosts.length - 1];
        }
        return hosts[current];
    }

    /**
     * Prompt Retry or Cancel for a server status
     * @param response the HTTP status code
     * @param host the server host
     * @param parent a Swing JFrame
     * @return 0 for Retry, 1 for Cancel
     */
    protected int prompt(int response, String host, JFrame parent) {
        // Generic Retry/Cancel dialog. Unregistered codes fall back to an unknown-error title and
        // a message naming the host. Retry is the default button, and the dialog's result is
        // returned as given: 0 means Retry and 1 means Cancel.
        String[] options = {"Retry", "Cancel"};
        String sTitle;
        String s = String.valueOf(response).intern();
        sTitle = mTitles.get(s);
        if (sTitle == null) {
            sTitle = "Unknown Server Error!";
        }
        String sMsg;
        {
            sMsg = mMsgs.get(s);
            if (sMsg == null) {
                sMsg = "Unknown Server Error on: " + host;
            }
        }
        // Substitutions are applied to the looked-up text and to the fallback text alike, so a
        // registered pattern also rewrites fallback wording.
        sTitle = replaceableValues(sTitle);
        sMsg = replaceableValues(sMsg);
        int user = SwingUtils.showOptionDialog(null, parent, sMsg, sTitle,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE, null,
                options, options[0]);

        return user;
    }

    /**
     * Three-option form: Retry, Continue Offline, or Terminate. Unregistered codes get
     * connection-failure text that explains offline mode. The index of the chosen option is
     * returned.
     */
    protected int promptRetryContinueTerminate(int response, String host, JFrame parent) {
        final Object[] options = {"Retry", "Continue Offline", "Terminate this program"};
        String sTitle;
        String s = String.valueOf(response).intern();
        sTitle = mTitles.get(s);
        if (sTitle == null) {
            sTitle = "Check your internet, then click Retry to try again...";
        }
        String sMsg;
        {
            sMsg = mMsgs.get(s);
            if (sMsg == null) {
                sMsg = "We failed to contact a component at Acme Software, Inc. server " + host + "  \n\n" + "Please check your internet connection and try again "
                        + "by clicking the 'Retry' button or click 'Continue Offline' to continue with this utility in OFFLINE mode.\n"
                        + "\n(Note: OFFLINE mode is not always available.  You will receive another message if it is not allowed.)";

            }

        }

        sTitle = replaceableValues(sTitle);
        sMsg = replaceableValues(sMsg);
        int user = SwingUtils.showOptionDialog(null, parent, sMsg, sTitle,
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null,
                options, options[0]);

        return user;
    }

    /**
     *
     * @param result the HTTP status code
     * @param host
     * @param parent
     * @return 1 if a cancel is required
     */
    protected int routePrompting(int result, String host, JFrame parent) {
        // 403 and 401 get their own dialogs. The 401 dialog can also replace the stored customer
        // data. Every other code uses the generic Retry/Cancel prompt.
        int resp;
        if (result == 403) {
            resp = promptExpired(host, parent);
        } else if (result == 401) {
            resp = promptCustInfoMismatch(host, parent);
        } else {
            resp = prompt(result, host, parent);
        }
        return resp;
    }

    protected CROSSHttpResponse cancelOrTerminate(CROSSHttpResponse response, int i, int retcode) {
        // 1 means Cancel and returns the wrapped response. Any other value, including other dialog
        // results, takes the terminate path.
        if (i == 1) {
            return response; // Cancel
        } else
        {
            // When offline continuation was requested for this call, null is returned in place of
            // an exit. Otherwise the application exits with returnCode, and null is returned only
            // if that exit call comes back.
            if (terminateContinuesAsOffline) {
                return null;
            }
            // Not continuing offline: exit the application.
            App0.getApp().exit(retcode);
        }

        return null;
    }

    /**
     * Display the messages and return a prompting signal (Retry or Cancel are the options)
     * @param host
     * @param parent
     * @return return code: 0 for Retry, 1 for Cancel
     */
    protected int promptExpired(String host, JFrame parent) {
        // Always shows the 403 title and message, whatever the host, with Cancel as the default
        // button.
        final Object[] options = new String[]{"Retry", "Cancel"};
        String s;
        int dlgType = JOptionPane.OK_CANCEL_OPTION;

        {
            LOGGER.debug("--{}", Strings.shortStackTrace(8));
            s = "403";
        }

        int ret = SwingUtils.showOptionDialog(null, parent, replaceableValues(mMsgs.get(s)),
                replaceableValues(mTitles.get(s)),
                dlgType, JOptionPane.ERROR_MESSAGE, null,
                options, options[1]);

        LOGGER.debug("--{}", Strings.shortStackTrace(8));
        // Only an explicit 1 counts as Cancel. Every other dialog result is turned into 0, meaning
        // Retry.
        if (ret == 1) {
            return 1;
        }
        return 0;
    }

    protected int promptCustInfoMismatch(String host, JFrame parent) {
        int ret;

        LOGGER.debug("--{}", Strings.shortStackTrace(8));
        final Object[] options = {"Retry", "Cancel"};
        LOGGER.debug("--{}", Strings.shortStackTrace(8));
        String s;
        int dlgType = JOptionPane.OK_CANCEL_OPTION;

        s = String.valueOf(401).intern();
        // Shows the 401 title and message with Cancel as the default button.
        ret = SwingUtils.showOptionDialog(null, parent, replaceableValues(mMsgs.get(s)),
                replaceableValues(mTitles.get(s)),
                dlgType, JOptionPane.ERROR_MESSAGE, null,
                options, options[1]);
        // Retry asks the ISystemCheck to clear and re-enter the customer data. The stored value is
        // replaced, so the VID, CID and LicName headers on the next attempt use the new values.
        if (ret == 0) {
            // Retry
            custIdAndLicName = clearCustInfoPromptReentry(parent, false);
            return 0;
        } else // Cancel
        {
            return 1;
        }
    }
    
    /**
     * Starts with the constructor argument and is read on every attempt to build the customer
     * headers. It changes only after a Retry on a 401.
     */
    protected ISystemCheck.CustIDandLicName custIdAndLicName = null;
    protected ISystemCheck.CustIDandLicName clearCustInfoPromptReentry(JFrame parent, boolean interactive) {
        return sc.clearCustInfoPromptReentry(parent, interactive);
    }

    protected String replaceableValues(String s) {
        // Each key is a regular expression and each value is a replacement string, so "$" and "\"
        // in a value act as replacement syntax. With custID 1234 the key \$\{CustomerNumber\}
        // turns "Customer#: ${CustomerNumber}" into "Customer#: 1234".
        for (Map.Entry<String, String> e : mReplace.entrySet()) {
            s = s.replaceAll(e.getKey(), e.getValue());
        }
        return s;
    }

    @Deprecated
    private String getNextPort(String forURI) {
        return forURI;
    }
    /**
     * Parses the response entity as a raw MIME stream and rebuilds a FormDataMultiPart from it,
     * adding one form-data part for each leaf body. The parser wraps mime4j errors in an
     * IOException.
     */
    @Deprecated
    public static FormDataMultiPart getPartsFromResponse(Response ret) throws IOException {
        FormDataMultiPart mp = new FormDataMultiPart();
        // Stateful handler for one parse. parms collects the headers of the current entity,
        // allHdrs keeps the headers seen before the first multipart, and the hdrs flag limits
        // field capture to header blocks.
        ContentHandler handler = new ContentHandler() {
            String bpName;
            boolean hdrs;
            String mimeType;
            String mediaType;
            long clen;
            Map<String, String> allHdrs;
            Map<String, String> parms;
            String enc;


            public void startMessage() throws MimeException {
                bpName = null;
                parms = new HashMap<>();
            }

            public void endMessage() throws MimeException {
                bpName = null;
            }

            // A part with no headers collected yet starts from the top-level headers.
            public void startBodyPart() throws MimeException { // Inherit the multipart headers
                if (parms.isEmpty()) {
                    parms.putAll(this.allHdrs);
                }
            }

            public void endBodyPart() throws MimeException {
                parms.clear();
            }

            public void startHeader() throws MimeException {
                this.hdrs = true;
            }

            // Fields are recorded only between startHeader and endHeader, and a repeated header
            // name keeps the last value.
            public void field(Field field) throws MimeException {
                if (this.hdrs) {
                    parms.put(field.getName(), field.getBody());
                }
            }

            public void endHeader() throws MimeException {
                this.hdrs = false;
            }

            // The preamble and epilogue are closed without being read, so their text is dropped.
            public void preamble(InputStream in) throws MimeException, IOException {
                in.close();
            }

            public void epilogue(InputStream in) throws MimeException, IOException {
                in.close();
            }

            // Captures the headers gathered so far only on the first multipart, so nested
            // multiparts inherit the outermost headers.
            public void startMultipart(BodyDescriptor bd) throws MimeException {
                if (allHdrs == null) {
                    allHdrs = new HashMap<>();
                    allHdrs.putAll(this.parms);
                }
            }

            public void endMultipart() throws MimeException {
                allHdrs.clear();
                parms.clear();
            }

            // Builds one part from the raw body: the media type and charset come from the body
            // descriptor, the content comes from dumpPart, and the disposition is parsed from the
            // collected Content-Disposition header.
            public void body(BodyDescriptor bd, InputStream in) throws MimeException, IOException {
                mimeType = bd.getMimeType();
                parms.put("mimeType", mimeType);
                LOGGER.debug("mimeType={}", mimeType);
                LOGGER.debug("--{}", Strings.shortStackTrace(10));

                mediaType = bd.getMediaType();
                parms.put("mediaType", mediaType);
                LOGGER.debug("mediaType={}", mediaType);
                LOGGER.debug("--{}", Strings.shortStackTrace(10));
                clen = bd.getContentLength();
                enc = bd.getTransferEncoding();
                String ct = parms.get("Content-Type");
                LOGGER.debug("Content-Type={}", ct);
                String cdh = parms.get("Content-Disposition");
                LOGGER.debug("Content-Disposition={}", cdh);
                ContentDisposition cd = null;
                // A Content-Disposition that cannot be parsed becomes a MimeException. The outer
                // parse call then rethrows it as an IOException.
                try {
                    cd = new ContentDisposition(cdh, true);
                    parms.put("filename", cd.getFileName());
                } catch (ParseException ex) {
                    throw new MimeException("CD parsing error", ex);
                }
                FormDataBodyPart bp = new FormDataBodyPart(dumpPart(in, clen), new MediaType(mediaType, bd.getSubType(), bd.getCharset()));
                bp.setContentDisposition(cd);
                mp.bodyPart(bp);
            }

            public void raw(InputStream in) throws MimeException, IOException {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
        MimeStreamParser parser = new MimeStreamParser();
        parser.setContentHandler(handler);
        parser.setRecurse();
        // With content decoding off, bodies are passed on exactly as transferred, so base64 or
        // quoted-printable text is not decoded. setRecurse makes nested message parts get parsed
        // as well.
        parser.setContentDecoding(false);

        try {

            parser.parse(new BufferedInputStream((InputStream) ret.getEntity()));

        } catch (MimeException e) {
            throw new IOException("Error parsing MIME response", e);
        }
        return mp;
    }

    /**
     * Sizes a read buffer from the declared content length and returns the body as text.
     */
    private static Object dumpPart(InputStream is, long clen) throws IOException {

        // The int cast is replaced whenever clen is out of range. A clen of 10,000,000 gives
        // 4,194,303, and a clen of -1 or 0 gives 8192.
        int size = (int) clen;
        // Cap the buffer size.
        final int maxSize = 4194303;
        if (clen > maxSize) {
            size = maxSize;
        } else if (clen < 1) {
            size = 8192; // no length given
        }
        // Only streams that are not already buffered get wrapped, using the size computed above.
        if (!(is instanceof BufferedInputStream)) {
            is = new BufferedInputStream(is, size);
        }
        return getStringFromInputStream(is, size);
    }

    /**
     * Reads the stream line by line and ends every line with "\n", so CRLF becomes LF and
     * non-empty text always ends with a newline. An empty stream gives "". The reader uses the
     * platform default charset, and closing it closes the source stream.
     */
    private static String getStringFromInputStream(InputStream is, int size) {

        BufferedReader br = null;

        StringBuilder sb = new StringBuilder(size);

        String line;
        try {

            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    LOGGER.warn("", e);
                }
            }
        }
        return sb.toString();
    }
    protected int delay = 30000;
    /**
     * Attempts allowed per call before the loop gives up. Any Retry choice restores this count.
     */
    protected int max_tries = 3;
    /**
     * When set, a cancel returns null instead of exiting the application.
     */
    private boolean terminateContinuesAsOffline = false;
    /**
     * Exit status passed to App0 when a failing request ends the application.
     */
    private final int returnCode = 99;
    /**
     * Shared no-store cache control, attached to both request builders so replies are not stored
     * by caches.
     */
    public static final CacheControl cc_none = new CacheControl();

    static {
        cc_none.setNoStore(true);
    }

    /**
     * Built-in fallback hosts used by getSessionHost when no destination.host property is set.
     */
    static final private String[] hosts = new String[]{"api.acme.example"};

    /**
     * Source of customer-data re-entry and of the connection-speed measurement. The overloads also
     * take an ISystemCheck argument, and within the loop that argument is the one used for
     * setConnectionbps.
     */
    protected ISystemCheck sc;

}
