package com.lanteza.wms.stream.live;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.Proxy;

/** A live stream as an application instance makes it, with the instance and its virtual host answering defaults. */
public class LiveStreamFixture
{
	private static Object host(Class<?> c)
	{
		// Every method returning an interface answers another such proxy, so chained getters never
		// return null. Booleans answer false and other types null.
		return Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, (p, m, a) -> {
			Class<?> r = m.getReturnType();
			if (r == WMSProperties.class)
				return new WMSProperties();
			if (r == ThreadPool.class)
				return new ThreadPool(null, "test"); // never started: nothing runs on it
			if (r == String.class)
				return "live/_definst_";
			return r.isInterface() ? host(r) : r == boolean.class ? (Object)Boolean.FALSE : null;
		});
	}

	public static MediaStreamLive create(String name)
	{
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(new MediaStreamMap((IApplicationInstance)host(IApplicationInstance.class)), 1, new WMSProperties());
		stream.setName(name);
		return stream;
	}
}
