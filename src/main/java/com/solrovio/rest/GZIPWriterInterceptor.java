/*
 * Compresses JAX-RS response bodies with gzip by swapping the context's output stream for a
 * GZIPOutputStream and setting Content-Encoding to gzip before the entity is written. The prior
 * Content-Encoding value is copied into a "gz_encoding" header. If writing throws IOException, the
 * prior encoding and the raw stream are restored and the body is written again uncompressed.
 */
package com.solrovio.rest;

import CROSS.log.LogInit;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.WriterInterceptor;
import javax.ws.rs.ext.WriterInterceptorContext;

import org.apache.logging.log4j.Logger;

@Provider
@Priority(Priorities.ENTITY_CODER)
public class GZIPWriterInterceptor implements WriterInterceptor {

  static final Logger LOGGER = LogInit.getLogger();

  @Override
  public void aroundWriteTo(WriterInterceptorContext context) throws IOException, WebApplicationException {
    MultivaluedMap<String, Object> headers = context.getHeaders();
    // Read before the overwrite on the next line so the recovery path can put it back; null when
    // no Content-Encoding was set.
    String prevEncoding = (String) headers.getFirst(HttpHeaders.CONTENT_ENCODING);
    headers.putSingle(HttpHeaders.CONTENT_ENCODING, "gzip");
    headers.putSingle("gz_encoding", prevEncoding);

    // Kept so recovery can write straight to the uncompressed stream.
    final OutputStream outputStream = context.getOutputStream();
    context.setOutputStream(new GZIPOutputStream(outputStream));
    // proceed runs later interceptors and the message body writer, whose output passes through the
    // gzip wrapper.
    try { context.proceed();  }
    catch (IOException e) {
      LOGGER.warn("GZIPWriterInterceptor: (a) attempted recovery from GZip response failure...");
      headers.remove(HttpHeaders.CONTENT_ENCODING);
      headers.putSingle(HttpHeaders.CONTENT_ENCODING, prevEncoding);
      context.setOutputStream(outputStream);
      LOGGER.warn("GZIPWriterInterceptor: (b) attempted recovery from GZip response failure...");
      // Second attempt writes the whole entity again, uncompressed.
      context.proceed();
    }
  }
}
