/*
 * Converts control messages to and from a text wire format: a request line, "Name: value" header
 * lines and a blank line, each ended by CRLF, then an optional body whose size the parsed message
 * reports as its content length. Two variants are handled the same way: SERVERA version 1 for
 * agent messages and VELLEDEX version 2 for client messages. The build methods write only the
 * head. The read methods parse the head, then read the body and either inflate it, decode it or
 * keep it as bytes. No state is shared between calls, and each read repositions the given stream
 * just after the message it consumed.
 */
package com.velledex.mmcclient;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.ClientControlMessage;
import com.velledex.agent.messaging.MessageException;
import com.velledex.core.logging.LoggerFactory2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;

/*
 * Control-message wire-format codec.
 * Stateless: builds and reads the SERVERA and VELLEDEX message formats.
 */
public class ControlMessageCodec {
    /**
     * Logger named by the simple class name; it traces each header line at debug level and an
     * early end of a body at info level.
     */
    private static final Logger log = LoggerFactory2.INSTANCE.getLogger(ControlMessageCodec.class.getSimpleName());

    /**
     * Writes the head of a SERVERA version 1 message; for method "PING" and one header {"A": "b"}
     * the result is "SERVERA 1 PING\r\nA: b\r\n\r\n". Headers come out in the map's iteration
     * order, and a null map yields only the request line and the blank line.
     */
    public static String buildServerRequest(String method, Map<String, String> headers) {
        // build message
        StringBuilder msg = new StringBuilder(10240);
        msg.append("SERVERA 1 " + method + "\r\n");
        if (headers != null) {
            for (String key : headers.keySet()) {
                msg.append(formatHeaderLine(key, headers.get(key)));
            }
        }
        // The empty CRLF line ends the head; the parsers stop reading headers when they meet it.
        msg.append("\r\n");

        return msg.toString();
    }

    /**
     * Reads one agent message; the stream must support mark and reset, as BufferedInputStream
     * does, because the parser rewinds it.
     */
    public static AgentControlMessage readAgentMessage(BufferedInputStream istr)
            throws MessageException, IOException {
        return parseAgentMessage(istr);
    }

    /**
     * Same layout as buildServerRequest but with the VELLEDEX version 2 request line, e.g.
     * "VELLEDEX 2 PING\r\n", followed by the headers and a blank line.
     */
    public static String buildVelledexRequest(String method, Map<String, String> headers) {
        // build message
        StringBuilder msg = new StringBuilder(10240);
        msg.append("VELLEDEX 2 " + method + "\r\n");
        if (headers != null) {
            for (String key : headers.keySet()) {
                msg.append(formatHeaderLine(key, headers.get(key)));
            }
        }
        msg.append("\r\n");
        return msg.toString();
    }

    /**
     * Reads one client message, expecting a VELLEDEX version 2 head.
     */
    public static ClientControlMessage readClientMessage(BufferedInputStream istr)
            throws MessageException, IOException {
        return parseClientMessage(istr);
    }

    /**
     * Parses the head line by line, then positions the raw stream at the body and reads exactly
     * the content length in bytes; any protocol violation ends in MessageException.
     */
    private static AgentControlMessage parseAgentMessage(BufferedInputStream istr)
            throws MessageException, IOException {
        AgentControlMessage ctlMsg = new AgentControlMessage();
        // The mark lets the stream be rewound after the BufferedReader has read ahead into its own
        // buffer past the blank line; reset throws IOException if more than 25600 bytes were read
        // since the mark.
        istr.mark(25600);
        BufferedReader reader = new BufferedReader(new InputStreamReader(istr));
        boolean emptyLine = false;
        int bytesRead = 0;
        String line = null;
        int lineCount = 0;
        while ((line = reader.readLine()) != null) {
            // Counts the raw bytes consumed as characters plus two for CRLF, so the later skip
            // lands on the body only when lines end in CRLF and each character is one byte.
            bytesRead += (line.length() + 2);
            if (line.equals("")) {
                emptyLine = true;
                break;
            }
            log.debug("Read Message: " + lineCount + ". " + line);
            // Example: "SERVERA 1 OK" has 12 characters, so it passes the length check, takes
            // version "1" from index 8 and response code "OK" from index 10. "SERVERA 1 X" has 11
            // characters and is rejected. A non-digit at index 8 throws NumberFormatException.
            if (lineCount == 0) {
                if (line.length() <= 0 || !line.startsWith("SERVERA")) {
                    throw new MessageException("Protocol error, first line missing header.");
                }
                if (line.length() <= 11) {
                    throw new MessageException(
                            "Protocol error, first line header missing version and/or method.");
                }
                // parse out the messaging version
                int version = Integer.parseInt(line.substring(8, 9));
                ctlMsg.setMessagingVersion(version);
                if (version != 1) {
                    throw new MessageException("Current messaging version: 1, requested version: "
                            + ctlMsg.getMessagingVersion());
                }
                // parse out response code
                ctlMsg.setResponseCode(line.substring(10));
            } else {
                // parse out name value pairs
                String name = line.substring(0, line.indexOf(":"));
                // The name is everything before the first colon, and a line without a colon makes
                // substring throw StringIndexOutOfBoundsException. The value starts two characters
                // after the name, skipping the ": " that formatHeaderLine writes, so
                // "Content-Type: text/xml" yields "text/xml". "Name:" alone is rejected here.
                if (line.length() <= (name.length() + 1)) {
                    throw new MessageException("Malformed name value pair, line: " + line);
                }
                String value = line.substring(name.length() + 1 + 1);
                // Known names map to typed headers; any other name is kept as an unrecognized
                // header rather than rejected.
                AgentRequestHeader header = AgentRequestHeader.TOKEN_MAP
                        .get(name);
                if (header != null)
                    ctlMsg.putHeader(header, value);
                else
                    ctlMsg.putUnrecognizedHeader(name, value);
            }
            lineCount++;
        }
        // A stream that ended before any line was read is reported as a closed connection with
        // SocketException; one that ended after header lines but before the blank line is a
        // truncated message.
        if (bytesRead == 0 && !emptyLine) throw new SocketException("End of stream detected.");
        if (!emptyLine)
            throw new MessageException("Couldnt find end of message.");
        // With no positive content length there is no body; rewinding and skipping the head leaves
        // the stream at the next message.
        if (ctlMsg.getContentLength() <= 0) {
            istr.reset();
            istr.skip(bytesRead);
            return ctlMsg;
        }
        if (ctlMsg.getContentType() == null || ctlMsg.getContentType().equals("")) {
            throw new MessageException("Content length: " + ctlMsg.getContentLength()
                    + ", but no contentType defined.");
        }
        // Rewind to the mark and skip the head, undoing the reader's read-ahead so the body is
        // read from its first byte.
        istr.reset();
        istr.skip(bytesRead);
        BufferedInputStream bistr = null;
        boolean gzip = false;
        boolean isReaderExpected = false;
        // The content type decides the decoding: application/zip is gzip inflated to UTF-8 text,
        // text/xml and application/json become UTF-8 text, application/octet-stream stays as
        // bytes, and any other type is an error.
        if (ctlMsg.getContentType().equals("application/zip")) {
            bistr = istr;
            gzip = true;
        } else if (ctlMsg.getContentType().equals("text/xml")
                || ctlMsg.getContentType().equals("application/json")) {
            isReaderExpected = true;
            bistr = istr;
        } else if (ctlMsg.getContentType().equals("application/octet-stream")) {
            bistr = istr;
        } else {
            throw new MessageException(
                    "Unsupported content type encoding: " + ctlMsg.getContentType());
        }
        // Used as the chunk size: each read asks for at most 4096 bytes, and the gzip loop
        // inflates in 4096-byte pieces.
        int contentLength = 4096;
        byte[] payload = null;
        ByteArrayOutputStream payloadOut = new ByteArrayOutputStream();
        byte[] bPayload = new byte[contentLength];
        StringBuffer sb = null;
        if (isReaderExpected) {
            sb = new StringBuffer();
        }
        int totalBytes = 0;
        while (totalBytes < ctlMsg.getContentLength()) {
            // Example: with content length 10000 the requests are 4096, 4096 and 1808 bytes. A
            // read may return fewer, and the loop then asks again for what remains.
            int bytes2Read = ((ctlMsg.getContentLength()
                    - totalBytes) >= (long) contentLength) ? contentLength
                    : ctlMsg.getContentLength() - totalBytes;
            int bytesReadCount = 0;
            try {
                bytesReadCount = bistr.read(bPayload, 0, bytes2Read);
            } catch (EOFException eofe) {
                // Unexpected, just break from
                // the loop and move on
                log.info("Detected end of file. Read bytes: " + totalBytes);
                bytesReadCount = -1;
            }
            // End of stream stops the loop early; the length check below then turns the short body
            // into a MessageException.
            if (bytesReadCount == -1)
                break;
            if (isReaderExpected) {
                payloadOut.write(bPayload, 0, bytesReadCount);
            } else {
                payloadOut.write(bPayload, 0, bytesReadCount);
            }
            totalBytes += bytesReadCount;
        }
        if (totalBytes != ctlMsg.getContentLength()) {
            throw new MessageException("Payload bytes read: " + totalBytes
                    + ", doesnt equal: " + ctlMsg.getContentLength());
        }
        if (payloadOut != null) {
            payload = payloadOut.toByteArray();
        }
        // Zip content is gzip data,
        // inflate it to text
        if (gzip) {
            // Inflates the whole buffered body in memory and decodes the result as UTF-8. Corrupt
            // gzip data surfaces as an IOException from GZIPInputStream, and the finally block
            // closes the stream either way.
            StringBuffer gzipSb = new StringBuffer();
            ByteArrayOutputStream gzipOut = new ByteArrayOutputStream();
            GZIPInputStream gzis = null;
            try {
                gzis = new GZIPInputStream(new ByteArrayInputStream(payload));
                int len;
                byte[] buffer = new byte[contentLength];
                while ((len = gzis.read(buffer, 0, contentLength)) != -1) {
                    gzipOut.write(buffer, 0, len);
                }
                gzipSb.append(gzipOut.toString("UTF-8"));
            } finally {
                if (gzis != null) {
                    gzis.close();
                }
            }
            ctlMsg.setContentText(gzipSb.toString());
            return ctlMsg;
        }
        // Text types are always decoded as UTF-8, whatever the headers say; octet-stream keeps the
        // raw bytes.
        if (isReaderExpected) {
            ctlMsg.setContentText(new String(payload, "UTF-8"));
        } else {
            ctlMsg.setContentBytes(payload);
        }
        return ctlMsg;
    }

    /**
     * Mirrors parseAgentMessage for VELLEDEX version 2. Only the request-line checks differ, and
     * header names are looked up in the same AgentRequestHeader token table.
     */
    private static ClientControlMessage parseClientMessage(BufferedInputStream istr)
            throws MessageException, IOException {
        ClientControlMessage ctlMsg = new ClientControlMessage();
        istr.mark(25600);
        BufferedReader reader = new BufferedReader(new InputStreamReader(istr));
        boolean emptyLine = false;
        int bytesRead = 0;
        String line = null;
        int lineCount = 0;
        while ((line = reader.readLine()) != null) {
            bytesRead += (line.length() + 2);
            if (line.equals("")) {
                emptyLine = true;
                break;
            }
            log.debug("Read Message: " + lineCount + ". " + line);
            // Example: "VELLEDEX 2 OK" has 13 characters, so it passes the length check, takes
            // version "2" from index 9 and response code "OK" from index 11; 12 characters or
            // fewer are rejected.
            if (lineCount == 0) {
                if (line.length() <= 0 || !line.startsWith("VELLEDEX")) {
                    throw new MessageException("Protocol error, first line missing header.");
                }
                if (line.length() <= 12) {
                    throw new MessageException(
                            "Protocol error, first line header missing version and/or method.");
                }
                // parse out the messaging version
                int version = Integer.parseInt(line.substring(9, 10));
                ctlMsg.setMessagingVersion(version);
                if (version != 2) {
                    throw new MessageException("Current messaging version: 2, requested version: "
                            + ctlMsg.getMessagingVersion());
                }
                // parse out response code
                ctlMsg.setResponseCode(line.substring(11));
            } else {
                // parse out name value pairs
                String name = line.substring(0, line.indexOf(":"));
                if (line.length() <= (name.length() + 1)) {
                    throw new MessageException("Malformed name value pair, line: " + line);
                }
                String value = line.substring(name.length() + 1 + 1);
                AgentRequestHeader header = AgentRequestHeader.TOKEN_MAP
                        .get(name);
                if (header != null)
                    ctlMsg.putHeader(header, value);
                else
                    ctlMsg.putUnrecognizedHeader(name, value);
            }
            lineCount++;
        }
        // Same end-of-stream and truncation rules as for agent messages.
        if (bytesRead == 0 && !emptyLine) throw new SocketException("End of stream detected.");
        if (!emptyLine)
            throw new MessageException("Couldnt find end of message.");
        if (ctlMsg.getContentLength() <= 0) {
            istr.reset();
            istr.skip(bytesRead);
            return ctlMsg;
        }
        if (ctlMsg.getContentType() == null || ctlMsg.getContentType().equals("")) {
            throw new MessageException("Content length: " + ctlMsg.getContentLength()
                    + ", but no contentType defined.");
        }
        // Same rewind-and-skip as for agent messages, so the body starts at the first byte after
        // the blank line.
        istr.reset();
        istr.skip(bytesRead);
        BufferedInputStream bistr = null;
        boolean gzip = false;
        boolean isReaderExpected = false;
        if (ctlMsg.getContentType().equals("application/zip")) {
            bistr = istr;
            gzip = true;
        } else if (ctlMsg.getContentType().equals("text/xml")
                || ctlMsg.getContentType().equals("application/json")) {
            isReaderExpected = true;
            bistr = istr;
        } else if (ctlMsg.getContentType().equals("application/octet-stream")) {
            bistr = istr;
        } else {
            throw new MessageException(
                    "Unsupported content type encoding: " + ctlMsg.getContentType());
        }
        int contentLength = 4096;
        byte[] payload = null;
        ByteArrayOutputStream payloadOut = new ByteArrayOutputStream();
        byte[] bPayload = new byte[contentLength];
        StringBuffer sb = null;
        if (isReaderExpected) {
            sb = new StringBuffer();
        }
        int totalBytes = 0;
        // Reads at most 4096 bytes per pass until the content length is reached or the stream
        // ends.
        while (totalBytes < ctlMsg.getContentLength()) {
            int bytes2Read = ((ctlMsg.getContentLength()
                    - totalBytes) >= (long) contentLength) ? contentLength
                    : ctlMsg.getContentLength() - totalBytes;
            int bytesReadCount = 0;
            try {
                bytesReadCount = bistr.read(bPayload, 0, bytes2Read);
            } catch (EOFException eofe) {
                // Unexpected, just break from
                // the loop and move on
                log.info("Detected end of file. Read bytes: " + totalBytes);
                bytesReadCount = -1;
            }
            if (bytesReadCount == -1)
                break;
            if (isReaderExpected) {
                payloadOut.write(bPayload, 0, bytesReadCount);
            } else {
                payloadOut.write(bPayload, 0, bytesReadCount);
            }
            totalBytes += bytesReadCount;
        }
        // A short body, whether from end of stream or an EOFException, fails here instead of
        // returning partial content.
        if (totalBytes != ctlMsg.getContentLength()) {
            throw new MessageException("Payload bytes read: " + totalBytes
                    + ", doesn't equal: " + ctlMsg.getContentLength());
        }
        if (payloadOut != null) {
            payload = payloadOut.toByteArray();
        }
        // Zip content is gzip data,
        // inflate it to text
        if (gzip) {
            StringBuffer gzipSb = new StringBuffer();
            ByteArrayOutputStream gzipOut = new ByteArrayOutputStream();
            GZIPInputStream gzis = null;
            try {
                // Gzip bodies are inflated to UTF-8 text exactly as for agent messages and
                // returned without the byte-payload path.
                gzis = new GZIPInputStream(new ByteArrayInputStream(payload));
                int len;
                byte[] buffer = new byte[contentLength];
                while ((len = gzis.read(buffer, 0, contentLength)) != -1) {
                    gzipOut.write(buffer, 0, len);
                }
                gzipSb.append(gzipOut.toString("UTF-8"));
            } finally {
                if (gzis != null) {
                    gzis.close();
                }
            }
            ctlMsg.setContentText(gzipSb.toString());
            return ctlMsg;
        }
        if (isReaderExpected) {
            ctlMsg.setContentText(new String(payload, "UTF-8"));
        } else {
            ctlMsg.setContentBytes(payload);
        }
        return ctlMsg;
    }

    /**
     * Joins name and value with ": " and ends the line with CRLF, the form the parsers split at
     * the first colon. A null value becomes "null" through string concatenation, and a value
     * containing CRLF would start a new header line.
     */
    private static String formatHeaderLine(String key, String value) {
        return key + ": " + value + "\r\n";
    }

}
