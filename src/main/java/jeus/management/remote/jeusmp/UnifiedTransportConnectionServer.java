package jeus.management.remote.jeusmp;

import static jeus.util.message.JeusMessage_JMXRemote.*;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import javax.management.remote.JMXServiceURL;
import javax.management.remote.generic.MessageConnection;
import javax.management.remote.generic.MessageConnectionServer;

import jeus.transport.MessageTransport;
import jeus.transport.Transport;
import jeus.transport.TransportAcceptListener;
import jeus.transport.TransportException;
import jeus.transport.TransportFactory;
import jeus.transport.TransportServer;
import jeus.transport.jeus.JEUSTransportConfig;
import jeus.util.logging.JeusLogger;

/**
 * TransportServer가 받아들인 Transport마다 {@link UnifiedTransportConnection}을 만들어 돌려주는
 * MessageConnectionServer.
 */
public class UnifiedTransportConnectionServer implements MessageConnectionServer, TransportAcceptListener {
	private static final JeusLogger logger = JeusLogger.getLogger("jeus.jmx.mp");

	/**
	 * 서버 주소.
	 * 
	 * {@link #getAddress()}로 접근 가능.
	 */
	private final JMXServiceURL addr;
	private final TransportServer server;
	/**
	 * The queue is unbounded. onAccept adds only transports that started, and accept takes them in
	 * arrival order.
	 */
	private final BlockingQueue<MessageTransport> queue = new LinkedBlockingDeque<MessageTransport>();
	/** The thread waiting in {@link #accept()}; stop interrupts it. */
	private volatile Thread acceptingThread;
	private volatile boolean stopped;

	public UnifiedTransportConnectionServer(JMXServiceURL addr) throws IOException {
		this.addr = addr;
		try {
			TransportFactory factory = TransportFactory.getTransportFactory("jeus");
			JEUSTransportConfig config = factory.createTransportConfig();
			config.setName("JMXConnectionServer" + addr.getURLPath());

			config.setHost(addr.getHost());
			config.setPort(addr.getPort());
			config.setVirtualID(addr.getURLPath());

			server = factory.bind(config);
			server.setAcceptListener(this);
		} catch (TransportException e) {
			throw new IOException(e);
		}
	}

	public void start(Map env) throws IOException {
		try {
			server.start();
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	/**
	 * Accept Listener에 받아들여져 Queue 되었던 Transport를 꺼내와 커넥션 생성.
	 * 새로운 Transport가 들어올때까지 대기하며, 커넥션 생성에 실패하거나 인터럽트되면 다음 Transport를 기다린다.
	 * Once {@link #stop()} has run, it throws IOException.
	 */
	public MessageConnection accept() throws IOException {
		if (logger.isLoggable(_114_LEVEL))
			logger.log(_114_LEVEL, _114);
		acceptingThread = Thread.currentThread();
		while (!stopped) {
			try {
				// Blocks until onAccept queues a started transport. Interrupts are logged and the
				// loop keeps waiting until stop, so accept returns only a connection or throws.
				MessageTransport transport = queue.take();
				try {
					UnifiedTransportConnection connection = new UnifiedTransportConnection(transport);
					// Replaces the accept-time listener, so messages on this transport go to the
					// new connection's queue.
					transport.setTransportListener(connection);
					return connection;
				} catch (IOException e) {
					if (logger.isLoggable(_154_LEVEL))
						logger.log(_154_LEVEL, _154, e);
					if (transport != null && transport.isRunning()) {
						try {
							transport.stop();
						} catch (Throwable t) {
						}
					}
				}
			} catch (InterruptedException e) {
				if (logger.isLoggable(_155_LEVEL))
					logger.log(_155_LEVEL, _155, e);
			}
		}
		throw new IOException(addr + " is stopped.");
	}

	/**
	 * {@link TransportServer}를 stop.
	 * 
	 * @throws IOException 서버를 중지시키는 도중 에러 발생시.
	 */
	public void stop() throws IOException {
		stopped = true;
		Thread thread = acceptingThread;
		if (thread != null) {
			thread.interrupt();
		}
		try {
			server.stop();
		} catch (Throwable t) {
			throw new IOException(t);
		}
	}

	public JMXServiceURL getAddress() {
		return addr;
	}

	public void onAccept(TransportServer transportServer, Transport transport) {
		try {
			// The transport is started before it is queued. If start fails, it is stopped and
			// dropped, so accept never gets it.
			transport.start();
		} catch (Throwable ignore) {
			try {
				if (transport.isRunning()) {
					transport.stop();
				}
			} catch (Throwable ig) {
			}
			return;
		}
		queue.add((MessageTransport) transport);
	}
}
