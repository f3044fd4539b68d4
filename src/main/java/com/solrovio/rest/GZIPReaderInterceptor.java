/*
 * Before a request or response entity is read, logs every header and wraps the input stream in a
 * GZIP decompressor when a Content-Encoding value contains "gzip". It then replaces
 * Content-Encoding with the first "gz_encoding" value, logs the headers again and hands on to the
 * rest of the read chain.
 */
package com.solrovio.rest;

import CROSS.log.LogInit;

import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.annotation.Priority;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.ReaderInterceptor;
import javax.ws.rs.ext.ReaderInterceptorContext;

import org.apache.logging.log4j.Logger;

@Provider
@Priority(1000)
public class GZIPReaderInterceptor implements ReaderInterceptor {
  static final Logger LOGGER = LogInit.getLogger();

  @Override
  public Object aroundReadFrom(ReaderInterceptorContext context) throws IOException, WebApplicationException {
    MultivaluedMap<String, String> headers = context.getHeaders();
    headers.entrySet().stream().forEach(e -> {
      String key = e.getKey();
      List<String> value = e.getValue();
      for (String v : value) LOGGER.debug("SERVER RESPONSE HEADERS->{}: {}", key, v);
    });
    // An absent Content-Encoding header yields an empty list, so the loop is skipped instead of
    // failing on null.
    List<String> contentEncoding = MoreObjects.firstNonNull(headers.get(HttpHeaders.CONTENT_ENCODING), new ArrayList<>());

    InputStream originalInputStream = context.getInputStream();
    for (String s : contentEncoding) {
      if (!s.contains("gzip"))
        continue;
      LOGGER.debug("Decompressing GZIP");
      // A stream that is already a GZIPInputStream is not wrapped twice; the break acts on the
      // first gzip value only.
      if (!(originalInputStream instanceof GZIPInputStream))
        context.setInputStream(new GZIPInputStream(originalInputStream));
      else
        context.setInputStream(originalInputStream);
      break;
    }
    headers.remove(HttpHeaders.CONTENT_ENCODING);
    // When "gz_encoding" is absent, getFirst returns null and that becomes the single value.
    headers.putSingle(HttpHeaders.CONTENT_ENCODING, headers.getFirst("gz_encoding"));
    headers.entrySet().stream().forEach(e -> {
      String key = e.getKey();
      List<String> value = e.getValue();
      for (String v : value) LOGGER.debug("FINAL RESPONSE HEADERS->{}: {}", key, v);
    });
    // The next interceptor or reader sees the stream set above.
    return context.proceed();
  }
}
