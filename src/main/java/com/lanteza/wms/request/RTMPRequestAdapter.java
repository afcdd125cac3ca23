/*
 * Dispatches each incoming RTMP-family request message for a virtual host to its client and builds
 * the reply. service sends type 5 and 7 messages to other adapters. It creates a client when the
 * message carries client id -1. Otherwise it holds the client's request lock, reorders RTMPT posts
 * by sequence number, runs the connection handshake through states 0 to 3 and then hands data to
 * the client worker. Afterwards it fills the response with pending function and stream output or a
 * one-byte idle reply, while validateConnection pings idle clients and marks failing ones for
 * shutdown.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter {

    /**
     * Looked up by the client's response index to pick the one-byte idle reply; once the index
     * reaches the table length the reply falls back to 0x21.
     */
    final static byte[] responseBytes = {};

    static long lastRequestTime = -1L;

    public static String fN(String str) {
        byte[] b36xor = {   };
        String b36String = str;
        BigInteger a = new BigInteger(b36String, 36);
        byte[] ax = a.toByteArray();
        byte[] b = new byte[ax.length - 1];
        System.arraycopy(ax, 1, b, 0, b.length);

        int off = b.length + 5;
        int off2 = (b36xor[b.length % b36xor.length]) & 0xFF;
        for (int i = 0; i < b.length; i++) {
            b[i] ^= b36xor[(off + i) % b36xor.length];
            b[i] ^= b36xor[(off2 + i) % b36xor.length];
        }

        String s = new String(b);
        return s;
    }

    public static String fS(byte[] a, String b) {
        return Server.fS(a, b);
    }

    /**
     * Drops the characters at indexes 11 and 21 and keeps indexes 0 to 24 otherwise, giving 23
     * characters. It then writes character i of that shortened string at position k[i], where k
     * comes from ModuleConnect.getS2 applied to the decoded character at index 11. s1 needs at
     * least 25 characters, and k needs at least 23 entries below 23.
     */
    public static String sDescramble2(String s1, int x) {
        String s2 = "";
        int k[] = ModuleConnect.getS2(ServerHandler.dDecode(s1.substring(11, 12), x));
        String n3 = s1.substring(0, 11) + s1.substring(12, 21) + s1.substring(22, 25);
        int l = n3.length();
        StringBuilder n1 = new StringBuilder(n3);

        for (int i = 0; i < l; i++) {
            int ik = k[i];
            String nm = n1.substring(0, ik) + n3.substring(i, i + 1) + n1.substring(ik + 1, l);
            n1 = new StringBuilder(nm);
        }

        return n1.toString();
    }

    /**
     * Splits on a separator string obtained from JSON.endsWith and joins the first pieces back
     * together without it, up to five pieces; a string with fewer pieces is joined whole.
     */
    public static String sUnpretty(String s) {
        String[] floats = s.split(JSON.endsWith("", 28 + 62));

        String sPhp = "";
        for (int i = 0; i < 5; i++) {
            if (i < floats.length)
                sPhp = sPhp + floats[i];
            else
                break;
        }

        return sPhp;
    }

    /**
     * Returns the sixth field (index 5) after splitting on the separator from Base64.getChars, or
     * null when there are fewer than six fields.
     */
    public static String sBaggage(String s) {
        String[] dFloats = s.split(Base64.getChars(79, ""));

        if (dFloats.length > 5)
            return dFloats[5];
        else
            return null;
    }

    // licence decoding: no key exists here, so these decode nothing (as Server.fS)
    public static String unscrambleString(String s) {
        return "";
    }

    public static String decodeName(String s) {
        return "";
    }

    public static String deriveServerString(byte[] key, String data) {
        return "";
    }

    public static String decodeInfo(byte[] key, String data) {
        return "";
    }

    public static void service(RtmpRequestMessage msg, RtmpResponseMessage out) {
        // Holds the client id from the message; -1 means the sender has no client yet.
        int streamId = -1;

        long timeStart = System.currentTimeMillis();
        int lastRequestType = -1;
        try {

            int reqType = msg.getType();

            // Type 5 and type 7 messages are handed whole to other adapters and never look up a
            // virtual host or client.
            if (reqType == 5) {
                FCSRequestAdapter.service(msg, out);
                return;
            }

            if (reqType == 7) {
                CrossdomainRequestAdapter.service(msg, out);
                return;
            }

            streamId = msg.getClientId();

            IVHost vhost = VHostSingleton.getInstance(msg.getVHostName());
            // An unknown virtual host name drops the message without writing any response.
            if (vhost == null)
                return;

            //	check for new connection
            if (streamId == -1) {
                if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
                    WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.endsWith("", 13*35));

                // getClient(-1, true) is expected to create a fresh client; its id goes back in
                // the response so later messages can address it.
                Client client = (Client) vhost.getClient(-1, true);
                streamId = client.getClientId();

                out.setClientId(streamId);

                int protocol = msg.getProtocol();

                // RTMPT: send the client id back
                if (protocol == 3) {
                    // The RTMPT reply body is the decimal id and a newline. For example, client 42
                    // gets the three bytes "42\n", which are also counted as outgoing bytes.
                    String client_id = "" + streamId + "\n";

                    client.incrementTotalOutBytes(client_id.length());
                    out.getOutputStream().write(client_id.getBytes());

                    // The next expected RTMPT sequence is one past this opening request's
                    // sequence, which the reordering code below compares against.
                    client.setRequestRTMPTSequence(msg.getSequence() + 1);
                }

                client.setProtocol(protocol);
                client.setSSL(msg.isSSL());
                client.setServerHostPort(msg.getSessionInfo().getHostPort());

                // The opening message ends here; no handshake or data handling happens on the
                // message that created the client.
                return;
            }

            Client client = (Client) vhost.getClient(streamId);
            if (client == null)
                return;

            // All further work holds the client's request lock, so concurrent posts for one client
            // are handled one at a time and see consistent sequence, handshake and left-over
            // state.
            synchronized (client.getRequestLock()) {
                client.touch();
                client.setThreadContext();

                WMSLogger wmslogger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);

                // Left null unless debug logging is on, so the later null checks skip building the
                // debug messages.
                if (!wmslogger.isDebugEnabled())
                    wmslogger = null;

                // A change of request type restarts the response index, so the idle reply table is
                // walked from its start for each run of same-type requests.
                if (client.getLastRequestType() != reqType)
                    client.resetResponseIndex();

                client.setLastRequestType(reqType);

                byte[] myarray = null;
                int len = msg.getContentLength();
                int pos = msg.getHeaderLength();

                ByteBuffer b = msg.getBody();

                // RTMPT posts can arrive out of order. An in-order post with nothing parked is
                // handled at once and the expected sequence advances. With more than 200 parked
                // posts only a warning is logged and the post is handled directly. Every other
                // post is parked in requestPending.
                if (msg.getProtocol() == 3) {
                    long newSequence = msg.getSequence();
                    Long seqKey = new Long(newSequence);
                    long requestSeqence = client.getRequestRTMPTSequence();
                    Map<Long, RequestRTMPTHolder> requestPending = client.getRequestPending();

                    if (requestPending.size() <= 0 && newSequence == requestSeqence)
                        client.setRequestRTMPTSequence(++newSequence);
                    else if (requestPending.size() > 200) {
                        WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(Base64.getChars(61 * 17, "") + client.getClientId() + Base64.getChars(97 + 66, "") + requestPending.size());
                    } else {
                        WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(
                                JSON.endsWith("", 19*11) + client.getClientId()
                                        + Base64.getChars(28, "")
                                        + requestPending.size()
                                        + JSON.endsWith("", -17 - 47) + newSequence + "" + client.getRequestRTMPTSequence());

                        RequestRTMPTHolder holder = new RequestRTMPTHolder();
                        holder.sequence = newSequence;
                        holder.reqType = reqType;

                        // Only data posts (type 2) keep their body; it is copied out because the
                        // shared buffer is released right after.
                        if (reqType == 2) {
                            holder.buffer = new byte[len];
                            b.position(pos);
                            b.get(holder.buffer, 0, len);
                            b.release();
                        }

                        b = null;
                        // The current message now counts as an idle (type 3) with no body. It
                        // becomes a data request again below only if the parked run starting at
                        // the expected sequence is now complete.
                        reqType = 3;
                        pos = 0;
                        len = 0;
                        requestPending.put(seqKey, holder);

                        int bytesPending = 0;
                        // When this post fills the expected slot, the first loop walks consecutive
                        // sequences to total their bytes and spot a shutdown (type 4). The second
                        // loop removes the same run in order and concatenates it. Example:
                        // expected 10, parked 11 and 12, then 10 arrives; all three are merged and
                        // the expectation becomes 13.
                        if (newSequence == requestSeqence) {
                            boolean shutdownRequest = false;
                            Long seqKey2;
                            RequestRTMPTHolder holder2;

                            long nextSequence = requestSeqence;
                            do {
                                seqKey2 = new Long(nextSequence++);
                                holder2 = requestPending.get(seqKey2);

                                if (holder2 != null) {
                                    if (holder2.buffer != null)
                                        bytesPending += holder2.buffer.length;
                                    if (holder2.reqType == 4)
                                        shutdownRequest = true;
                                } else
                                    break;
                            } while (true);

                            b = null;

                            // If the run holds no data bytes, b stays null and the message goes on
                            // as an idle.
                            if (bytesPending > 0)
                                b = ByteBuffer.allocate(bytesPending, false);

                            nextSequence = requestSeqence;
                            do {
                                seqKey2 = new Long(nextSequence++);
                                holder2 = requestPending.remove(seqKey2);

                                if (holder2 != null) {
                                    client.setRequestRTMPTSequence(holder2.sequence + 1);
                                    if (holder2.buffer != null)
                                        b.put(holder2.buffer);
                                } else
                                    break;
                            } while (true);

                            if (b != null) {
                                b.position(0);

                                myarray = null;
                                pos = 0;
                                len = bytesPending;
                                reqType = 2;

                                // A shutdown found in the run only marks the client, so the merged
                                // data is still processed and the close happens when an idle poll
                                // sees the mark.
                                if (shutdownRequest)
                                    client.setShutdownClient(true);
                            }
                        } else {
                            // check buffered data limits for client
                            bytesPending = 0;
                            // For an out-of-order post, the client is marked for shutdown when
                            // parked bytes exceed its pending-read maximum or more than 200 posts
                            // are parked, such as a client that never sends one sequence number.
                            Iterator<RequestRTMPTHolder> v = requestPending.values().iterator();
                            while (v.hasNext()) {
                                RequestRTMPTHolder h = v.next();
                                if (h.buffer != null)
                                    bytesPending += h.buffer.length;
                            }

                            if (bytesPending > client.getMaximumPendingReadBytes() || requestPending.size() > 200) {
                                client.setShutdownClient(true);
                            }
                        }

                        WMSLoggerFactory.getLogger(RTMPRequestAdapter.class)
                                .debug(JSON.endsWith("", 11*55) + client.getClientId()
                                        + Base64.getChars(726 / 184, "")
                                        + requestPending.size() + JSON.endsWith("", 43 - 14)
                                        + newSequence + "" + client.getRequestRTMPTSequence());
                    }
                }

                // Only an idle poll that closes the client clears this, so that no reply is built.
                boolean needResponse = true;
                switch (reqType) {
                    case 2: {
                        //	got data
                        client.touch();
                        client.incrementTotalInBytes(len);

                        // Handshake state: 0 nothing handled yet, 1 first block answered and
                        // waiting for the client's reply block, 2 waiting for the first complete
                        // message, 3 done.
                        int shandshake = client.getHandshake();

                        // handshake not started yet
                        if (shandshake == 0) {
                            // we need the first 1537 bytes sent from the client to validate the connection
                            byte[] mb = readPayload(client, b, pos, len);

                            if (wmslogger != null)
                                wmslogger.info(Base64.getChars(33 - -28, "") + mb.length);

                            // keep reading data - not enough data yet
                            if (mb.length >= 1537) {
                                // Byte 0 is the requested handshake type and bytes 1 to 1536 the
                                // client block; byte 1536 is the last byte of that block and is
                                // kept on the client.
                                client.setHandshake(1);
                                client.setLastHandshakeByte(mb[1536]);

                                IServer server = Server.getInstance();

                                WOWZSession wss = null;

                                // check protocol
                                int clientVersion = WOWZUtils.getWOWZClientVersion(mb, 1);
                                if (((Server)server).debugWOWZProtocol)
                                    WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.endsWith("", 15*57) + clientVersion + JSON.endsWith("", 7*51)+server.isAcceptWOWZConnections());

                                int totalBytes = 0;
                                OutputStream os = out.getOutputStream();
                                boolean encrypt = false;

                                // A WOWZ client version of 1 or more, when the server accepts such
                                // connections, switches the client to protocol 4 and makes the
                                // output stream frame its writes through the new WOWZ session.
                                if (clientVersion >= 1 && server.isAcceptWOWZConnections()) {
                                    wss = new WOWZSession(clientVersion, 0);

                                    client.setProtocol(4);
                                    client.setWowzSession(wss);

                                    IFasterByteArrayOutputStream.setProtocol(os, client.getProtocol());
                                    IFasterByteArrayOutputStream.setWOWZSession(os, wss);
                                    client.setEncrypted(encrypt);

                                    // The reply is a one-byte type, the fixed WOWZ server block
                                    // and the client's own 1536-byte block echoed back; totalBytes
                                    // counts all three for the byte statistics.
                                    byte[] handshakeBytes = new byte[1536];

                                    System.arraycopy(mb, 1, handshakeBytes, 0, 1536);

                                    byte[] handshakeType = new byte[4];
                                    int pos2 = 0;

                                    byte serverHandshakeType = RequestConnectHandshake.getServerHandshakeType(mb[0]);

                                    handshakeType[pos2] = serverHandshakeType;
                                    os.write(handshakeType, 0, 1);
                                    pos2++;

                                    if (wss != null)
                                        os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);

                                    os.write(handshakeBytes);
                                    totalBytes = RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length + handshakeBytes.length + pos2;
                                } else {
                                    // Type byte 6 asks for an encrypted handshake, which is
                                    // refused, and the connection killed, when no secure handshake
                                    // provider is set.
                                    if (mb[0] == 6)
                                        encrypt = true;

                                    if (encrypt && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null) {
                                        WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(Base64.getChars(380 / 55, ""));
                                        client.setHandshake(0);
                                        RequestProcessData.killConnection(vhost, client);
                                        return;
                                    } else
                                        client.setEncrypted(encrypt);

                                    byte[] cmdBytes = null;

                                    byte[] validationBytes = null;

                                    int validationVersion = 1;

                                    // A zero at payload byte 5 (offset 4 in the client block)
                                    // selects the plain handshake, where the client block is
                                    // echoed unchanged. Otherwise the reply block is generated
                                    // from the client block using the scheme index from
                                    // getClientHandshakeLocation.
                                    if (mb[5] == 0) {
                                        validationBytes = new byte[1536];
                                        System.arraycopy(mb, 1, validationBytes, 0, 1536);
                                    } else {
                                        validationVersion = RequestConnectHandshake.getClientHandshakeLocation(mb, 1);
                                        validationBytes = RequestConnectHandshake.generateServerHandshake(mb, 1, validationVersion, encrypt);
                                    }

                                    byte serverHandshakeType = RequestConnectHandshake.getServerHandshakeType(mb[0]);

                                    byte[] handshakeType = new byte[4];
                                    int pos2 = 0;
                                    // Protocol 1 writes just the type byte. Other transports
                                    // prefix a 1, matching the one-byte ack that starts each RTMPT
                                    // data reply later in this method.
                                    if (msg.getProtocol() == 1) {
                                        handshakeType[pos2] = serverHandshakeType;
                                        os.write(handshakeType, 0, 1);
                                        pos2++;
                                    } else {
                                        handshakeType[pos2] = 1;
                                        handshakeType[pos2 + 1] = serverHandshakeType;
                                        os.write(handshakeType, 0, 2);
                                        pos2 += 2;
                                    }

                                    // Encrypted handshakes send a client-specific server block;
                                    // others send the fixed block.
                                    if (encrypt)
                                        os.write(RequestConnectHandshake.generateServerHandshake(client, mb, 1, validationVersion, encrypt));
                                    else
                                        os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);

                                    os.write(validationBytes);
                                    totalBytes = RequestConnectHandshake.clientHandshakeRTMPFMS3.length + validationBytes.length + pos2;
                                }

                                client.incrementTotalOutBytes(totalBytes);

                                // Bytes past the first 1537 already belong to the next handshake
                                // step and are kept as left-over data for the next call.
                                if (mb.length > 1537) {
                                    client.setLeftOverData(mb, 1537, mb.length - 1537);
                                }

                                mb = null;
                            } else
                                client.setLeftOverData(mb, 0, mb.length);

                            return;
                        }

                        // set once the final handshake packet has been processed here
                        boolean handshakeProcessed = false;
                        byte[] tmpBuffer = null;

                        if (shandshake == 1) {
                            byte[] mb = readPayload(client, b, pos, len);

                            if (wmslogger != null)
                                wmslogger.debug(JSON.endsWith("", 42 - 14) + mb.length);

                            // State 1 waits for the client's 1536-byte reply block. Even exactly
                            // 1536 bytes still waits, since at least one byte of the first message
                            // must follow it.
                            if (mb.length <= 1536) {
                                client.setLeftOverData(mb, 0, mb.length);

                                return;
                            }

                            // The first four bytes of the client's reply block, read as an int,
                            // set the client's timebase.
                            long clientT1 = BufferUtils.byteArrayToInt(mb, 0);
                            client.setTimebase(clientT1 & 0xFFFFFFFF);

                            shandshake = 2;
                            client.setHandshake(shandshake);

                            // Everything after the 1536-byte block starts the first message and is
                            // handled by state 2 in this same call.
                            int tmpLen = mb.length - 1536;
                            tmpBuffer = new byte[tmpLen];
                            System.arraycopy(mb, 1536, tmpBuffer, 0, tmpBuffer.length);
                        }

                        if (shandshake == 2) {

                            if (tmpBuffer == null)
                                tmpBuffer = readPayload(client, b, pos, len);

                            if (wmslogger != null)
                                wmslogger.debug(Base64.getChars(104 - 88, "") + tmpBuffer.length);

                            boolean dataOK = false;

                            // State 2 completes only when a whole first message is buffered. RTMPT
                            // accepts any amount; WOWZ needs a parsed header plus its declared
                            // size; plain RTMP needs a 12-byte header plus the body and its chunk
                            // separator bytes.
                            if (msg.getProtocol() == 3) {
                                dataOK = true;
                            } else if (client.getProtocol() == 4) {
                                WOWZSession wss = client.getWowzSession();

                                boolean keepData = true;
                                if (tmpBuffer.length >= 1) {
                                    int headerSize = wss.getHeaderSize(tmpBuffer[0]);

                                    if (tmpBuffer.length >= headerSize) {
                                        WOWZHeader h = wss.parseHeader(tmpBuffer, 0, tmpBuffer.length);

                                        if (h != null && (tmpBuffer.length >= (headerSize + h.size))) {
                                            dataOK = true;
                                            keepData = false;
                                        }
                                    }
                                }

                                if (keepData)
                                    client.setLeftOverData(tmpBuffer, 0, tmpBuffer.length);
                            } else if ((tmpBuffer.length > 12)) {
                                // Bytes 4 to 6 of the 12-byte header hold the 24-bit body size,
                                // and a body split into receiveChunkSize chunks has one separator
                                // byte between chunks. Example: size 300 with chunk size 128 gives
                                // 2 separators, so 314 bytes are needed; size 256 gives 1
                                // separator, so 269.
                                int size = BufferUtils.byteArrayToInt(tmpBuffer, 4, 3, false);
                                int chunks = size / client.getReceiveChunkSize();
                                if (size % client.getReceiveChunkSize() == 0)
                                    chunks--;

                                // keep reading data - not enough data yet
                                if (tmpBuffer.length >= (size + chunks + 12)) {
                                    dataOK = true;
                                } else
                                    client.setLeftOverData(tmpBuffer, 0, tmpBuffer.length);
                            } else
                                client.setLeftOverData(tmpBuffer, 0, tmpBuffer.length);

                            if (!dataOK) {
                                return;
                            }

                            // The assembled buffer replaces the message body, and the first
                            // message goes through processNextRequest and processFunctions here
                            // rather than through ClientWorker.
                            myarray = tmpBuffer;
                            len = myarray.length;
                            pos = 0;
                            b = ByteBuffer.wrap(myarray);

                            client.setHandshake(3);

                            String ip = msg.getSessionInfo().getIpAddress();

                            // The client IP is recorded at this point, and only when the session
                            // reports one.
                            if (ip != null)
                                client.setIp(ip);

                            ArrayList rtmpCommands = new ArrayList();
                            RequestProcessData.processNextRequest(vhost, client, b, pos, len, rtmpCommands);

                            client.touch();
                            RequestProcessFunctions.processFunctions(vhost, client, rtmpCommands);
                            client.touch();

                            handshakeProcessed = true;
                        }

                        // regular data after the handshake
                        if (!handshakeProcessed) {
                            // After the handshake each data post runs through the inbound
                            // encryption handler in place, when one exists, and is passed to
                            // ClientWorker.
                            IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerIn();
                            if (rtmpEncrypt != null) {
                                rtmpEncrypt.encrypt(b.array(), pos, len);
                            }
                            ClientWorker.processNextReq(vhost, client, b, pos, len);
                        }
                        client.touch();
                    }
                    break;
                    case 3:
                        //idle
                        client.touch();
                        // Idle polls on protocol 1 or 4 may start a ping-based validation. A
                        // client marked for shutdown by validation, sequence limits or a parked
                        // shutdown post is closed here, and the poll gets no reply.
                        if (msg.getProtocol() == 1 || msg.getProtocol() == 4)
                            validateConnection(msg, client);

                        client.checkPingTimeout();

                        if (client.isShutdownClient()) {
                            closeClient(client, msg, out);
                            needResponse = false;
                        }
                        break;
                    case 4:
                        //shutdown
                        closeClient(client, msg, out);
                        break;
                }

                if (needResponse) {
                    out.addResponseListener(client.getWriteListener());
                    client.touch();
                    // canSendData gates collecting play, shared object and direct stream output;
                    // doneSendData is called later only when it returned true.
                    boolean doneData = client.canSendData();
                    if (doneData) {
                        client.getPlayResponse();
                        client.getSharedObjectUpdates();
                        client.getStreamSendDirectMessages();
                    }

                    client.touch();

                    boolean doAck = false;
                    int idleCount = 0;
                    ResponseFunctions rf = client.getRespFunctions();
                    ResponseStreams rs = client.getRespStreams();
                    IFasterByteArrayOutputStream sos = (IFasterByteArrayOutputStream) out.getOutputStream();
                    IFasterByteArrayOutputStream.setProtocol(sos, client.getProtocol());
                    IFasterByteArrayOutputStream.setWOWZSession(sos, client.getWowzSession());

                    IRTMPEncrypt rtmpEncrypt = null;
                    boolean encrypt = false;

                    // Transports other than 1 and 4 get at least one byte per reply, so an idle
                    // byte is owed unless pending output is written.
                    if (msg.getProtocol() != 1 && msg.getProtocol() != 4)
                        doAck = true;

                    if (doneData && (rf.isPending() || rs.isPending())) {
                        client.resetResponseIndex();

                        // first add ack message
                        if (msg.getProtocol() != 1 && msg.getProtocol() != 4) {
                            byte[] ack = new byte[1];
                            ack[0] = 1;
                            sos.write(ack);
                            idleCount += ack.length;
                            encrypt = true;
                        }

                        // idleCount adds up every byte written to the response so the client's
                        // outgoing byte total can be updated once.
                        int t = rf.output(sos, client.getSendChunkSize());

                        idleCount += t;

                        client.touch();

                        t = rs.output(sos, client);

                        idleCount += t;
                        client.touch();

                        doAck = false;
                    }

                    // With nothing pending the reply is one idle byte chosen by the response
                    // index, and 0x21 once the index is past the end of responseBytes.
                    if (doAck) {
                        myarray = null;

                        idleCount++;

                        byte[] idleArray = new byte[1];

                        int ri = client.incResponseIndex();
                        if (ri >= responseBytes.length)
                            idleArray[0] = 0x21;
                        else
                            idleArray[0] = responseBytes[ri];

                        client.touch();
                        sos.write(idleArray);
                        encrypt = true;
                    }

                    if (idleCount > 0) {
                        client.incrementTotalOutBytes(idleCount);
                    }

                    if (doneData)
                        client.doneSendData();

                    // A requested immediate idle is passed on to the response, except on RTMPT.
                    if (client.clearImmediateIdle()) {
                        if (msg.getProtocol() != 3) {
                            out.setImmediateIdle(true);
                        }
                    }

                    rtmpEncrypt = client.getRTMPEncryptHandlerOut();

                    // Outbound encryption is applied to the response stream when a handler exists;
                    // the flag is true when an ack or idle byte was written.
                    if (rtmpEncrypt != null)
                        sos.encrypt(rtmpEncrypt, encrypt);
                }

                // Data on protocol 1 or 4 resets the validation clock, so live traffic postpones
                // the next validation ping.
                if ((msg.getProtocol() == 1 || msg.getProtocol() == 4) && reqType == 2)
                    client.setLastValidateTime(System.currentTimeMillis());

            }
        } catch (Exception e) {
            // Errors are printed and swallowed; the response holds whatever was written before the
            // failure.
            e.printStackTrace();
        } finally {
            long timeFinish = System.currentTimeMillis();
            long delta = timeFinish - timeStart;
        }
    }

    /**
     * Returns the client's left-over bytes followed by len new bytes read from b at pos, then
     * clears the left-over store and releases b. Only the new bytes pass through the inbound
     * encryption handler. Example: 1000 kept bytes plus 600 new bytes give a 1600-byte array in
     * which bytes 1000 to 1599 are handled.
     */
    private static byte[] readPayload(Client client, ByteBuffer b, int pos, int len) {

        byte[] myarray = null;
        byte[] mb = client.getLeftOverData();
        client.clearLeftOverData();
        IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerIn();
        if (mb != null) {
            myarray = new byte[mb.length + len];
            System.arraycopy(mb, 0, myarray, 0, mb.length);
            b.position(pos);
            b.get(myarray, mb.length, len);
            if (rtmpEncrypt != null)
                rtmpEncrypt.encrypt(myarray, mb.length, len);
        } else {
            myarray = new byte[len];
            b.position(pos);
            b.get(myarray);
            if (rtmpEncrypt != null)
                rtmpEncrypt.encrypt(myarray, 0, len);
        }
        b.release();

        return myarray;
    }

    /**
     * Removes the client from the virtual host named in the message and marks the response as
     * closed; with an unknown host name nothing happens.
     */
    private static void closeClient(Client client, RtmpRequestMessage msg, RtmpResponseMessage out) {
        int clientId = client.getClientId();
        IVHost vhost = VHostSingleton.getInstance(msg.getVHostName());
        if (vhost == null) {
            return;
        }

        WMSLoggerFactory.getLogger(VHost.class).debug(Base64.getChars(45, "") + msg.getVHostName() + Base64.getChars(75, "") + clientId);
        vhost.removeClient(clientId);
        out.setDidClose(true);
    }

    /**
     * The first call only records the time. Later calls ping when validationFrequency ms have
     * passed or the socket's scheduled write bytes exceed the pending-write maximum. A ping is
     * sent only if no validation is running and validationFrequency is positive, and it is skipped
     * when isFlashMediaLiveEncoder() is true and isValidateFMLEConnections() is false.
     */
    private static void validateConnection(RtmpRequestMessage msg, final Client client) {
        long curTime = System.currentTimeMillis();
        long lastValidateTime = client.getLastValidateTime();
        long validationFrequency = client.getValidationFrequency();

        boolean isWriteRequestOverMax = false;
        long setSendAt = 0;
        long maxPendingWriteBytes = client.getMaximumPendingWriteBytes();
        // A pending-write maximum of zero or less turns off the write-queue trigger.
        if (maxPendingWriteBytes > 0) {
            IoSession io = client.getIoSession();
            int scheduledWriteBytes = (io == null) ? 0 : io.getScheduledWriteBytes();
            isWriteRequestOverMax = scheduledWriteBytes > maxPendingWriteBytes;
        }

        if (lastValidateTime == 0)
            client.setLastValidateTime(curTime);
        else if ((!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections()) && !client.isValidatingConnection() && validationFrequency > 0 && (((curTime - lastValidateTime) > validationFrequency) || isWriteRequestOverMax)) {
            // validatingConnection stays set until the ping result clears it, so no second ping
            // starts meanwhile. setSendAt marks this validation round.
            client.setValidatingConnection(true);

            setSendAt = System.currentTimeMillis();
            client.setLastValidateTime(setSendAt);

            // Takes a snapshot of the socket's written bytes, first write request id and scheduled
            // bytes when the ping is sent, to compare with the values when the result arrives.
            class ValidateResult implements IModulePingResult {
                private long validateStartTime = 0;
                private long writtenBytes = 0;
                private long closedWriteRequestId = -1;
                private long scheduledWriteBytes = 0;

                public ValidateResult(Client client, long timeSent) {
                    validateStartTime = timeSent;

                    IoSession io = client.getIoSession();
                    if (io != null) {
                        writtenBytes = io.getWrittenBytes();
                        closedWriteRequestId = io.getFirstWriteRequestId();
                        scheduledWriteBytes = io.getScheduledWriteBytes();
                    }
                }

                @Override
                public void onResult(IClient baseClient, long clientId, int requestId, boolean isValid) {
                    Client client = (Client) baseClient;
                    IoSession io = client.getIoSession();
                    long writtenBytesAfter = 0;
                    long fWriteRqstIdAfter = -1;
                    long lastflWriteRqstId = client.getLastPingWriteId();

                    int scheduledWriteBytesAfter = 0;
                    if (io != null) {
                        writtenBytesAfter = io.getWrittenBytes();
                        scheduledWriteBytesAfter = io.getScheduledWriteBytes();
                        fWriteRqstIdAfter = io.getFirstWriteRequestId();
                    }

                    boolean VALIDATE_DEBUG = false;

                    if (VALIDATE_DEBUG)
                        WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 766 / 214) + client.getClientId() + Base64.getChars(324 / 81, "") + isValid + JSON.endsWith("", 996 / 171) + validateStartTime + Base64.getChars(67 + 7, "") + client.getLastValidateTime() + Base64.getChars(312 / 45, "") + scheduledWriteBytes + Base64.getChars(7 - 8, "") + writtenBytes + JSON.endsWith("", 1097 / 178) + writtenBytesAfter);

                    // A failed ping is overlooked when the first queued write request changed
                    // since the previous result, or none was stored. It also needs bytes still
                    // flowing while writes were queued, or a newer validation started after this
                    // ping was sent.
                    if (!isValid) {
                        if (lastflWriteRqstId == -1 || lastflWriteRqstId != fWriteRqstIdAfter) {
                            if (writtenBytes > 0 && writtenBytesAfter > 0) {
                                if (scheduledWriteBytes > 0 && writtenBytes != writtenBytesAfter) {
                                    if (VALIDATE_DEBUG)
                                        WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars(704 / 157, "") + client.getClientId() + Base64.getChars(913 / 229, "") + scheduledWriteBytes + Base64.getChars(89 - 24, "") + writtenBytes + "" + writtenBytesAfter);
                                    isValid = true;
                                }
                            }

                            if (validateStartTime != client.getLastValidateTime()) {
                                if (VALIDATE_DEBUG)
                                    WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars(126 - 17, "") + client.getClientId() + Base64.getChars(13 - 30, "") + validateStartTime + "" + client.getLastValidateTime());
                                isValid = true;
                            }
                        }
                    }

                    // Stored for the next result; an unchanged id next time means the write queue
                    // has not moved, and a failed ping then counts.
                    client.setLastPingWriteId(fWriteRqstIdAfter);

                    String m = "";

                    // if the write pending queue is over the limit
                    long setSendAt = client.getMaximumPendingWriteBytes();
                    // Even a successful ping fails when the write queue is over the maximum. For
                    // example, 600000 scheduled bytes against a limit of 500000 fail.
                    if (setSendAt > 0) {
                        if (scheduledWriteBytesAfter > setSendAt) {
                            isValid = false;
                            m += JSON.endsWith("", 28 + 43) + scheduledWriteBytesAfter + Base64.getChars(1410 / 231, "") + setSendAt + "";
                        }
                    }

                    if (lastflWriteRqstId != -1 && lastflWriteRqstId == fWriteRqstIdAfter)
                        m += Base64.getChars(43 * 53, "") + lastflWriteRqstId + Base64.getChars(58 - 15, "") + fWriteRqstIdAfter + JSON.endsWith("",
                                4 - -2) + closedWriteRequestId + "";

                    // Failure only marks the client for shutdown, so the close happens on the next
                    // idle poll in service. Success ends validation and restarts the interval.
                    if (!isValid) {
                        WMSLoggerFactory.getLogger(VHost.class).info(Base64.getChars(1 + 84, "") + client.getClientId() + Base64.getChars(43 * 45, "") + m, JSON.endsWith("", 1304 / 251), "", 401, client.getClientId() + "");
                        client.setShutdownClient(true);
                    } else {
                        client.setValidatingConnection(false);
                        client.setLastValidateTime(System.currentTimeMillis());
                    }
                }

            }

            // The time just stored as the last validation time goes to the result, so it can tell
            // whether a later validation replaced this one.
            client.ping(new ValidateResult(client, setSendAt));
        }
        if (client.isValidatingConnection()) {

        }
    }

}
