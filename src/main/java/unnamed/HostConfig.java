package unnamed;

import com.lorrelia.synchronizer.Downloader;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The peer lists of a download host, read from its HTTP side (download.hosts and
 * download.fallbackhosts, text holding host:port tokens) and read again once a minute by a
 * TickerThread. Also records the port of this machine's P2PServer.
 */
public class HostConfig {

	public static boolean initialized = false;

	static final Vector<HostConfig> tasks = new Vector<HostConfig>();

	private static int port = 0;

	private static Timer ticker = null;

	private String host;

	private String hosts = "";

	private String fallbackHosts = "";

	public HostConfig() {
	}

	public HostConfig(String host, byte unused) {
		this.host = host.replaceFirst(":\\d+$", "");
		poll();
		synchronized (tasks) {
			tasks.add(this);
			if (ticker == null) {
				ticker = new Timer("HostConfigTicker", true);
				ticker.schedule(new TimerTask() {
					@Override
					public void run() {
						new TickerThread().start();
					}
				}, 60000L, 60000L);
			}
		}
	}

	public final String getHosts() {
		return hosts;
	}

	public final String getFallbackHosts() {
		return fallbackHosts;
	}

	// this machine's P2PServer listens on port, so no second server is started
	public final void setPort(int port) {
		HostConfig.port = port;
		initialized = true;
	}

	public final void poll() {
		hosts = read("download.hosts");
		fallbackHosts = read("download.fallbackhosts");
	}

	// a list that can't be read is empty; a machine that serves peers asks to be listed
	private String read(String name) {
		try {
			byte[] data = Downloader.downloadBytes(new URL("http://" + host + "/" + name + (port > 0 ? "?port=" + port : "")));
			return data == null ? "" : new String(data, "ISO-8859-1");
		} catch (Exception ex) {
			return "";
		}
	}

	// the first non-loopback IPv4 address of this machine, else 127.0.0.1
	public static String getLocalIp() {
		try {
			for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
				for (Enumeration<InetAddress> a = e.nextElement().getInetAddresses(); a.hasMoreElements();) {
					InetAddress address = a.nextElement();
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "127.0.0.1";
	}
}
