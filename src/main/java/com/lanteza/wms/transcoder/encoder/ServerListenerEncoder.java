/*
 * Starts one background thread when the server initializes, and that thread owns a native
 * transcoder session for its whole life. It creates a native instance and logs what the native
 * side reported. It may answer a license challenge, then sets the native library path and
 * initializes the instance. Last, it runs the VOD encoder loop and destroys the instance. The
 * instance handle is the state shared between the setup step and run(); a handle of 0 means
 * creation failed, and the thread then does nothing more.
 */
package com.lanteza.wms.transcoder.encoder;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerEncoder implements IServerNotify2 {

	class EncoderThread extends Thread {

		private long instanceHandle = 0;
		/**
		 * Maps a key built from a log entry's contextType and contextIndex to a display name;
		 * doNativeLogging reads it under the map's own lock.
		 */
		private Map<String, String> contextNames = new HashMap<String, String>();
		private TranscoderSessionNative session = new TranscoderSessionNative();

		public void doNativeLogging() {
			List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
			// Drains the statements the native side has buffered for this instance into the Java
			// list.
			this.session.getLogStatements(this.instanceHandle, logStatements);

			if (logStatements.size() <= 0)
				return;

			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);

			for (TranscoderLogStatement logEntry : logStatements) {

				String type = Base64.getChars(459/77, "");

				// A negative contextType means the entry has no context, so only entries with a
				// non-negative type get the alternate label and, if one is registered, their
				// context name.
				if (logEntry.contextType >= 0) {
					type = Base64.getChars(14 - -27, "");

					String name = logEntry.contextType + "" + logEntry.contextIndex;
					String entryName = null;

					synchronized(this.contextNames) {
						entryName = this.contextNames.get(name);
					}

					if (entryName != null)
						type += "" + entryName;

				}

				// Swaps a fixed marker inside the native text for the label built above, then adds
				// a fixed prefix.
				logEntry.statement = Base64.getChars(10 - -25, "") + logEntry.statement.replace(Base64.getChars(-36 - -13, ""), type);

	        	// Native levels 5 down to 1 map to fatal, error, warn, info and debug; any other
	        	// level value is not logged.
	        	switch (logEntry.level) {
		        	case 5:
		        		logger.fatal(logEntry.statement);
		        		break;
		        	case 4:
		        		logger.error(logEntry.statement);
		        		break;
		        	case 3:
		        		logger.warn(logEntry.statement);
		        		break;
		        	case 2:
		        		logger.info(logEntry.statement);
		        		break;
		        	case 1:
		        		logger.debug(logEntry.statement);
		        		break;
	        	}
			}
		}

		private final void initializeInstance() {
			try {

	    		this.instanceHandle = this.session.createInstance();

				// Runs before the handle check, so messages produced while creating the instance
				// are logged even when creation returned 0.
				this.doNativeLogging();

				if (this.instanceHandle == 0) {
					WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(JSON.endsWith("", -21 - -14));
				} else {

					String sinfoKey = (String)MediaStreamBase.sinfo.get("");
					byte[] sinfoValueBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
					String sinfoValue = RTMPRequestAdapter.fS(sinfoValueBytes, sinfoKey);
					int ret = sinfoValue.indexOf("" + ((String)MediaStreamBase.sinfo.get(JSON.endsWith("", 275/78))) + ""+ RTMPRequestAdapter.fN(ModuleConnect.getN(147)));

					// The license handshake runs only when the expected substring is found;
					// otherwise the instance is initialized without a license response.
					if (ret >= 0) {

						TranscoderLongByReference lSessionKey = new TranscoderLongByReference();

						this.session.getLicenseChallenge(this.instanceHandle, lSessionKey);

						byte[] license = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
						byte[] licenseKey = BufferUtils.longToByteArray(lSessionKey.value);

						// Bytes 3 and 5 of the 8-byte challenge pick the starting offsets. Each of
						// the 16 license bytes is XORed into the key, wrapping mod 8, so every key
						// byte changes twice. For example, with t1=10 and t2=20 the first step is
						// licenseKey[2] ^= license[4].
						int t1 = licenseKey[3] & 0xff;
						int t2 = licenseKey[5] & 0xff;

						for (int i=0; i<16; i++)
							licenseKey[(t1+i) % 8] ^= license[(t2+i) % 16];

						this.session.setLicenseResponse(this.instanceHandle, BufferUtils.byteArrayToLong(licenseKey));
					}

					// Runs whether or not the license step ran, and before initInstance.
					this.session.setNativeLibPath(this.instanceHandle, Bootstrap.getNativeLibPath());
					this.session.initInstance(this.instanceHandle);
				}
			} catch (Exception err) {
	    		WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.getChars(3 * 27, ""), err);
			}


		}

		@Override
		public void run() {

			this.initializeInstance();

			if (this.instanceHandle != 0) {
				this.session.vodEncoderRun(this.instanceHandle);
				// Destroys the instance on this same thread once vodEncoderRun returns; it is
				// never reached when creation failed.
				this.session.destroyInstance(this.instanceHandle);
			}
		}

	}

	/**
	 * Created with the listener and started in onServerInit; a Thread can be started only once, so
	 * a second onServerInit call would throw IllegalThreadStateException.
	 */
	EncoderThread encoderThread = new EncoderThread();

    public ServerListenerEncoder()
    {
    }

	public void onServerCreate(IServer server){}

	public void onServerInit(IServer server)
	{
		this.encoderThread.start();
    }

	public void onServerShutdownStart(IServer server) {}

	public void onServerShutdownComplete(IServer server) {}

	public void onServerConfigLoaded(IServer server) {}
}
