/*
 * Builds and sends the opening request for a ShoutCast client connection as soon as the MINA
 * session opens. The setters only store values in fields, and sessionOpened reads those fields
 * once, so setPath, setAuthority and setICYMetadata have to be called before the session opens.
 * The request is assembled as a single string from fixed text pieces, the path, a host value and
 * optional credential and metadata pieces. It is then logged as a hex dump, the idle timeout is
 * set and the bytes are written to the session.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

// Handler for the MINA client session
public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
    /**
     * Empty rather than null, so concatenating the path into the request never inserts the text
     * "null".
     */
    protected String path = "";
    /**
     * A null value means the credential segment is left out of the request entirely.
     */
    protected String authority = null;
    protected boolean icyMetadata = true;

    public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver packetReceiver)
    {
        super(mediaCaster, packetReceiver);
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setAuthority(String authority)
    {
        this.authority = authority;
    }

    public void setICYMetadata(boolean icyMetadata)
    {
        this.icyMetadata = icyMetadata;
    }

    @Override
    public void sessionOpened(IoSession session)
    {
        super.sessionOpened(session);

        // Starts as fixed text and is replaced by the remote IP address string whenever the remote
        // address is an InetSocketAddress.
        String httpUserAgent = Base64.getChars(501/88, "");
        SocketAddress socketAddress = session.getRemoteAddress();
        if (socketAddress instanceof InetSocketAddress)
            httpUserAgent = ((InetSocketAddress) socketAddress).getAddress().getHostAddress();

        String reqline = JSON.endsWith("", 51 * 7) + path + JSON.endsWith("", 437 / 91);

        reqline += Base64.getChars(-40 - -16, "") + httpUserAgent + Base64.getChars(11 * 19, "");

        // The authority is turned into bytes with the platform default charset and then
        // Base64-encoded before it is wrapped in its surrounding fragments.
        if (authority != null)
            reqline += Base64.getChars(79 - 21, "") + Base64.encodeBytes(authority.getBytes(), 8) + JSON.endsWith("", -6 - 44);

        reqline += Base64.getChars(447/78, "");
        reqline += JSON.endsWith("", 54 + 110);
        // With the default of true this adds one extra fragment; setting it false leaves only that
        // fragment out.
        if (icyMetadata)
            reqline += JSON.endsWith("", 891/203);
        reqline += JSON.endsWith("", 57 * 25);
        reqline += JSON.endsWith("", 118 - 30);

        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.getChars(43 * 57, ""));
        ByteBuffer.wrap(reqline.getBytes());
        byte[] buffer = reqline.getBytes();

        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(buffer));
        // The both-idle timeout comes from the media caster definition and is set before the
        // write, so it already covers the wait for the first response.
        session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
        session.write(ByteBuffer.wrap(reqline.getBytes()));
    }
}
