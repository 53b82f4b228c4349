/*
 * Serves byte ranges of files under a base directory to one peer connection of the P2P server. run
 * reads requests of file name, MD5, offset and length, checks that the file lies inside the base
 * and matches the hash, then writes the length followed by the bytes in chunks. lastActive and
 * finished record the session state, and a PeriodicTask is scheduled six minutes after start. On
 * exit the socket is closed and the handler is removed from the owner's peer list.
 */
package com.lorrelia.synchronizer;

import java.io.File;
import java.io.IOException;

import unnamed.HostConfig;

final class FileTransferHandler implements Runnable
{
	P2PServer owner;
	private File baseDir;
	private SyncSocket connection;
	long lastActive = 0;
	boolean finished = false;
	private String remoteAddress = null;
	private Boolean sameSubnet = null;
	private Object writeLock = new Object();
	public FileTransferHandler(P2PServer owner, File baseDir, SyncSocket connection)
	{
		this.owner = owner;
		this.baseDir = baseDir;
		this.connection = connection;
	}
	/**
	 * Computed once and cached: the local and remote addresses are compared after dropping their
	 * last dotted number, so only the first three octets must match.
	 */
	public final boolean isSameSubnet()
	{
		if (sameSubnet == null)
		{
			if (remoteAddress == null)
				remoteAddress = connection.getSocket().getInetAddress().getHostAddress();
			String localIP = HostConfig.getLocalIp();
			String localPrefix = localIP.replaceFirst("\\.\\d+$", "");
			String remotePrefix = remoteAddress.replaceFirst("\\.\\d+$", "");
			sameSubnet = localPrefix.equals(remotePrefix);
		}
		return sameSubnet;
	}
	public final void run()
	{
		lastActive = System.currentTimeMillis();
		WorkerPool.schedule(360000, new PeriodicTask(this));
		// a rejected request leaves this block and closes without the delayed close
		serving:
		{
			try
			{
				// every client opens its connection with the int -1
				connection.readInt();
				while (connection.isConnected())
				{
					lastActive = System.currentTimeMillis();
					String fileName = connection.readString();
					// Every '..' is removed from the name before it is resolved against the base
					// directory, and isInsideBase then checks the canonical result.
					String safeName = fileName.replaceAll("\\.\\.", "");
					System.out.println("** " + baseDir + " > " + safeName);
					File file = new File(baseDir, safeName);
					if (!isInsideBase(file) || !file.exists())
					{
						connection.writeBlock(new byte[0]);
						break serving;
					}
					String md5 = connection.readString();
					int offset = connection.readInt();
					int length = connection.readInt();
					System.out.println("REQUEST> " + fileName + " > " + offset + " > " + length);

					boolean ok = true;
					// Rejects the request when the file is shorter than offset plus length, or
					// when its whole-file MD5 differs from the one the client sent.
					if ((!file.exists()) || file.length() < offset + length)
					{
						ok = false;
						System.out.println("*** FILE ERROR> " + file + " >> " + file.exists() + " >> " + file.length() + " > " + (offset + length));
					}
					else
					{
						String fileMD5 = FileUtils.toHex(FileUtils.md5(file));
						if (!fileMD5.equals(md5))
						{
							ok = false;
							System.out.println("*** MD5 ERROR> " + file);
						}

					}
					if (!ok)
					{
						connection.writeBlock(new byte[0]);
						break serving;
					}

					byte packet[] = FileUtils.readFileRange(file, offset, length);
					if (packet == null || packet.length != length)
					{
						connection.writeBlock(new byte[0]);
						break serving;
					}

					// Same-subnet peers get 10 MiB chunks, others get the owner's chunk size; e.g.
					// a 25 MiB packet at 10 MiB goes out as 10, 10 and 5 MiB, with a wait of up to
					// one second on writeLock before each chunk after the first.
					int chunkSize = this.isSameSubnet() ? 10 * 1048576 : owner.chunkSize;
					System.out.println("SENDING> " + packet.length + " @ " + chunkSize);
					connection.writeInt(packet.length);
					for (int i = 0; i < packet.length; i += chunkSize)
					{
						if (i > 0)
						{
							synchronized (writeLock)
							{
								try
								{
									writeLock.wait(1000);
								}
								catch (Exception err)
								{
								}
							}
						}
						int writeSize = chunkSize;
						if (i + writeSize > packet.length)
							writeSize = packet.length - i;
						connection.write(packet, i, writeSize);
					}


				}

			}
			catch (Exception err)
			{
				err.printStackTrace();
			}
			finished = true;
			closeAfterDelay(true);
		}
		finished = true;
		closeAfterDelay(false);
		owner.peers.remove(this);
	}

	private boolean isInsideBase(File file) throws IOException
	{
		String base = baseDir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// Appending the separator stops a sibling directory such as base-old from passing as
		// inside base.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	final void closeAfterDelay(boolean delay)
	{
		if (delay)
		{
			int delayTime = 10000;
			if (owner.burstSize >= 1048576)
				delayTime = 1000;
			try
			{
				Thread.sleep(delayTime);
			}
			catch (Exception err)
			{
			}
		}
		connection.closeSocket();
	}
}
