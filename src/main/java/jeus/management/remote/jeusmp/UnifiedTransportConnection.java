package jeus.management.remote.jeusmp;

import static jeus.util.message.JeusMessageBundles.getMessage;
import static jeus.util.message.JeusMessage_JMXRemote.*;

import com.sun.jmx.remote.generic.DefaultConfig;
import com.sun.jmx.remote.socket.SocketConnectionIf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.remote.message.CloseMessage;
import javax.management.remote.message.Message;
import javax.security.auth.Subject;

import jeus.management.remote.generic.ConnectionState;
import jeus.management.remote.generic.MessageReader;
import jeus.transport.MessageTransport;
import jeus.transport.MessageTransportListener;
import jeus.transport.Request;
import jeus.transport.Transport;
import jeus.transport.TransportFactory;
import jeus.transport.jeus.IoType;
import jeus.transport.jeus.JEUSTransportConfig;
import jeus.util.JeusRuntimeException;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.pool.ManagedThreadPoolFactory;
import jeus.util.pool.Work;
import jeus.util.properties.JeusJMXProperties;
import jeus.util.properties.JeusProperties;
import jeus.util.protocol.ssl.SSLConfig;

/**
 * UnifiedTransportConnection은 MessageTransport를 사용해 MessageConnection과 {@link SocketConnectionIf}를
 * 구현해낸다.
 * MessageTransport 에 데이터가 도착하면 onMessage를 통해 수신해 메시지 큐잉하며 이를 읽을때, 꺼내서 돌려주도록 한다.
 * MessageReader가 설정되어 있으면 큐잉하지 않고 스레드 풀에서 바로 전달한다.
 * 
 * 클라이언트로 접속할 때 Transport는 {@link IoType#NON_BLOCKING}으로 만든다.
 */
public class UnifiedTransportConnection implements SocketConnectionIf, MessageTransportListener, IMessageConnection {
	private static final JeusLogger logger = JeusLogger.getLogger("jeus.jmx.jmxmp");
	private static final String defaultConnectionId = "default";
	/** Queued by onException to wake a waiting read; it is never handed out as a message. */
	private static final Message wakeUpMessage = new Message() {
	};
	/**
	 * One worker pool is shared by every connection in this class, sized by the
	 * jeus.jmx.worker.max system property (default 20); it runs MessageReader callbacks off the
	 * transport's thread.
	 */
	private static final ManagedThreadPool managedThreadPool = ManagedThreadPoolFactory.createManagedThreadPool("JMXMP-Worker", JeusProperties.getIntSystemProperty("jeus.jmx.worker.max", 20));

	/**
	 * Transport.
	 * 당 클래스에서 사용하는 통신 수단.
	 */
	private volatile MessageTransport transport;
	/** 전달된 Subject. */
	private Subject subject;
	/** 주소. */
	private String addr;
	/** 포트. */
	private int port;
	/** URL. */
	private String urlPath;

	/** SSL 설정. */
	private SSLConfig sslConfig;
	/** ClassLoader. */
	private ClassLoader defaultClassLoader;

	/**
	 * 수신한 메시지를 전달받을 MessageReader. null이면 메시지를 큐에 쌓는다.
	 */
	private MessageReader messageReader;
	/**
	 * MessageReader가 설정되기 전에 수신한 메시지가 이 큐에서 대기한다.
	 */
	private final BlockingQueue<Message> messageQueue = new LinkedBlockingQueue<Message>();
	/**
	 * Exception 임시 저장소.
	 * readMessage에서 꺼내 던진다.
	 */
	private final AtomicReference<Exception> exceptionRef = new AtomicReference<Exception>();
	/**
	 * 새로 접속한 직후 설정되며, 메시지 수신 대기 시간이 지나면 한 번 예외를 던지고 해제된다.
	 */
	private final AtomicBoolean isSocketConnectedOnly = new AtomicBoolean();

	/** 메시지 Connection 상태. */
	protected ConnectionState messageConnectionState = ConnectionState.UNCONNECTED;
	private final Object stateLock = new Object();
	/** 접속 전이시 대기시간. */
	private long connectTimeout = 3000;

	/** 메시지 리딩 위한 타임아웃. */
	private int checktmout;
	/**
	 * 메시지 수신시 대기 시간 (큐잉)
	 */
	protected int msgReadTimeout = 60000 / 3;

	public UnifiedTransportConnection(String addr, int port, String urlPath, int checktmout, Map<String, Object> env) {
		this.addr = addr;
		this.port = port;
		this.urlPath = urlPath;
		this.checktmout = checktmout;
		Object sslConfig = env.get("jeus.jmx.sslConfig");
		// A clone is stored because startMessageTransport calls setUseClientMode(true) on it. env
		// must not be null here.
		this.sslConfig = (sslConfig != null) ? (SSLConfig) ((SSLConfig) sslConfig).clone() : SSLConfig.getSSLConfigForClient();
	}

	public UnifiedTransportConnection(MessageTransport transport) throws IOException {
		this.transport = transport;
		replaceStreams(null, null);
	}

	/**
	 * JMX전용 MessageTransport(JEUS의 커스텀 NIO 구현체)로 접속한다.
	 */
	public void connect(Map env) throws IOException {
		// A negative wait sets connectTimeout to 0, so checkState throws at once unless already
		// CONNECTED. Otherwise the larger value wins: 1000 gives 3000, 10000 gives 10000.
		long connectWait = DefaultConfig.getTimeoutForWaitConnectedState(env);
		if (connectWait < 0) {
			connectTimeout = 0;
		} else {
			connectTimeout = Math.max(connectTimeout, connectWait);
		}

		synchronized (stateLock) {
			// This runs before any new transport starts, so messages from it are queued until
			// setMessageReader is called again.
			setQueueingMode();
			if (messageConnectionState == ConnectionState.UNCONNECTED) {
				// 첫 접속 처리.
				if (logger.isLoggable(_104_LEVEL))
					logger.log(_104_LEVEL, _104);
				messageConnectionState = ConnectionState.CONNECTING;
				stateLock.notifyAll();
				// A connection built from an accepted transport already has one, so only a
				// client-side connection opens a transport here.
				if (this.transport == null) {
					startMessageTransportOrFail();
					setSocketConnectedOnly();
				}
				if (env != null) {
					defaultClassLoader = (ClassLoader) env.get("jmx.remote.default.class.loader");
				}
				messageConnectionState = ConnectionState.CONNECTED;
				stateLock.notifyAll();
			} else if (messageConnectionState == ConnectionState.FAILED || messageConnectionState == ConnectionState.CONNECTED) {
				// 이미 연결되었거나 실패한 상태라면
				// 이전 통신을 중지하고 다시 연결 시도.
				if (logger.isLoggable(_105_LEVEL))
					logger.log(_105_LEVEL, _105);
				// Only a CONNECTED connection has a live transport to stop; a FAILED one goes
				// straight to reconnecting.
				if (messageConnectionState == ConnectionState.CONNECTED) {
					messageConnectionState = ConnectionState.FAILED;
					stateLock.notifyAll();
					try {
						transport.stop();
						transport = null;
					} catch (Throwable t) {
						throw new IOException(t);
					}
				}
				// A failure stored by the old transport, and its placeholder, would otherwise be
				// read from the new one.
				messageQueue.clear();
				exceptionRef.set(null);
				messageConnectionState = ConnectionState.CONNECTING;
				stateLock.notifyAll();
				startMessageTransportOrFail();
				setSocketConnectedOnly();
				messageConnectionState = ConnectionState.CONNECTED;
				stateLock.notifyAll();
			} else if (messageConnectionState == ConnectionState.TERMINATED) {
				// 이미 커넥션이 닫혔을때.
				throw new IllegalStateException(getMessage(_217));
			} else {
				if (logger.isLoggable(_106_LEVEL))
					logger.log(_106_LEVEL, _106);
				checkState();
			}
		}
	}

	/**
	 * 큐에 쌓인 메시지를 꺼내 돌려준다.
	 * 메시지가 올 때까지 msgReadTimeout 단위로 대기하며,
	 * 저장된 Exception이 있으면 IOException으로 던진다.
	 */
	public Message readMessage() throws IOException, ClassNotFoundException {
		checkState();
		Message msg = null;
		while (msg == null) {
			// An exception already stored is thrown before polling, so a failure is not hidden
			// behind a further wait.
			Exception exception = exceptionRef.getAndSet(null);
			if (exception != null) {
				throw new IOException(getMessage(_222), exception);
			}
			try {
				msg = messageQueue.poll(msgReadTimeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e.toString());
			}
			// onException stores the exception and then queues an empty placeholder Message to
			// wake this poll, so the stored exception is checked before msg is returned.
			exception = exceptionRef.getAndSet(null);
			if (exception != null) {
				if (exception instanceof IOException) {
					throw (IOException) exception;
				} else {
					throw new IOException(getMessage(_223), exception);
				}
			}
			// Only the first empty poll after a new transport starts throws; the flag is cleared,
			// so later timeouts keep waiting.
			if (msg == null && isSocketConnectedOnly.getAndSet(false)) {
				throw new IOException(getMessage(_224));
			}
			// A placeholder whose exception was already thrown is skipped.
			if (msg == wakeUpMessage) {
				msg = null;
			}
		}
		return msg;
	}

	public void writeMessage(Message msg) throws IOException {
		if (logger.isLoggable(_109_LEVEL))
			logger.log(_109_LEVEL, _109, this.transport);
		checkState();
		transport.oneway(msg);
	}

	/**
	 * 당, {@link UnifiedTransportConnection}를 Terminate시키며 Transport를 중지한다.
	 */
	public void close() throws IOException {
		if (logger.isLoggable(_110_LEVEL))
			logger.log(_110_LEVEL, _110);
		synchronized (stateLock) {
			if (messageConnectionState == ConnectionState.TERMINATED) {
				return;
			}
			messageConnectionState = ConnectionState.TERMINATED;
			try {
				transport.stop();
				transport = null;
			} catch (Throwable t) {
				if (logger.isLoggable(_111_LEVEL))
					logger.log(_111_LEVEL, _111, t);
			}
			stateLock.notifyAll();
		}
	}

	public String getConnectionId() {
		if (transport == null) {
			return defaultConnectionId;
		} else {
			JEUSTransportConfig config = transport.getTransportConfig();
			StringBuilder buf = new StringBuilder();
			buf.append("jmxmp://").append(config.getHost()).append(":").append(config.getPort()).append(" ");
			if (subject != null) {
				Set<Principal> principals = subject.getPrincipals();
				String sep = "";
				for (Principal principal : principals) {
					String n = principal.getName().replace(' ', '_').replace(';', ':');
					buf.append(sep).append(n);
					sep = ";";
				}
			}

			// The identity hash keeps ids apart when two connections share host, port and
			// principals.
			buf.append(" ").append(System.identityHashCode(this));
			return buf.toString();
		}
	}

	public Socket getSocket() {
		throw new JeusRuntimeException(getMessage(_225));
	}

	public void setSocket(Socket s) throws IOException {
		throw new JeusRuntimeException(getMessage(_225));
	}

	/** Transport에서는 IO 스트림을 사용하지 않는다. */
	public void replaceStreams(InputStream is, OutputStream os) throws IOException {
		// NOT SUPPORT
	}

	public void setSubject(Subject subject) {
		this.subject = subject;
	}

	public void onMessage(Transport transport, Object message) throws Exception {
		// The transport is expected to deliver only JMX messages. A CloseMessage is turned into a
		// connection exception, not queued.
		assert message instanceof Message;
		if (message instanceof CloseMessage) {
			onException(transport, new Exception("closed."));
			return;
		}
		MessageReader reader = null;
		// The reader is read, and with none the message queued, under the same lock that
		// setMessageReader and setQueueingMode use to change it, so no message is queued after a drain.
		synchronized (this) {
			if (messageReader != null) {
				reader = messageReader;
			} else {
				messageQueue.add((Message) message);
			}
		}

		if (reader != null) {
			final MessageReader messageReader = reader;
			managedThreadPool.schedule(new Work() {
				public String getName() {
					return "JMXMP";
				}

				public void release() {
				}

				public void run() {
					messageReader.readMessage((Message) message);
				}
			});
		}
	}

	public Object onRequest(Transport transport, Request request) throws Exception {
		return null; // Not used
	}

	public void onException(Transport transport, Exception exception) {
		MessageReader reader = null;
		// A null exception is replaced so readMessage and the reader always get a non-null cause.
		if (exception == null) {
			exception = new Exception(getMessage(_226));
		}
		synchronized (this) {
			if (messageReader != null) {
				reader = messageReader;
			} else {
				exceptionRef.set(exception);
				messageQueue.offer(wakeUpMessage);
			}
		}

		if (reader != null) {
			final MessageReader messageReader = reader;
			final Exception e = exception;
			managedThreadPool.schedule(new Work() {
				public String getName() {
					return "JMXMP";
				}

				public void release() {
				}

				public void run() {
					messageReader.connectionException(e);
				}
			});
		}
	}

	public void setMessageReader(MessageReader messageReader) {
		synchronized (this) {
			// Queued messages are passed in arrival order on the caller's thread before the reader
			// is published, so later messages go to the thread pool. A placeholder passes on the
			// failure that it stands for.
			List<Message> messages = new ArrayList<Message>();
			messageQueue.drainTo(messages);
			for (Message msg : messages) {
				if (msg != wakeUpMessage) {
					messageReader.readMessage(msg);
				} else {
					Exception exception = exceptionRef.getAndSet(null);
					if (exception != null) {
						messageReader.connectionException(exception);
					}
				}
			}
			this.messageReader = messageReader;
		}
	}

	private void setQueueingMode() {
		synchronized (this) {
			messageReader = null;
		}
	}

	protected void setSocketConnectedOnly() {
		isSocketConnectedOnly.set(true);
	}

	private void checkState() throws IllegalStateException {
		synchronized (stateLock) {
			if (messageConnectionState == ConnectionState.CONNECTED) {
				return;
			} else if (messageConnectionState == ConnectionState.TERMINATED) {
				throw new IllegalStateException(getMessage(_217));
			}

			// 접속중이면 이전에 세팅한 접속 대기시간 동안 상태 변화를 기다린다.
			long waitingTime = connectTimeout;
			long endTime = System.currentTimeMillis() + waitingTime;
			// The remaining time is recomputed after each wakeup, so notifyAll calls and spurious
			// wakeups do not extend the total wait past connectTimeout. An interrupt ends the wait
			// early.
			while (messageConnectionState != ConnectionState.CONNECTED && messageConnectionState != ConnectionState.TERMINATED && waitingTime > 0) {
				try {
					stateLock.wait(waitingTime);
				} catch (InterruptedException e) {
					break;
				}
				waitingTime = endTime - System.currentTimeMillis();
			}

			if (messageConnectionState == ConnectionState.CONNECTED) {
				return;
			} else {
				throw new IllegalStateException(getMessage(_218));
			}
		}
	}

	/** Called by connect under stateLock: a failed start leaves FAILED, so that the next connect tries again. */
	private void startMessageTransportOrFail() throws IOException {
		try {
			startMessageTransport();
		} catch (IOException e) {
			messageConnectionState = ConnectionState.FAILED;
			throw e;
		}
	}

	/**
	 * MessageTransport 구현체를 얻을 Factory에서 설정을 만들고 JEUS 구현체 시작.
	 * 
	 * 당 클래스 생성자에서 받은 정보들과 JeusJMXProperties 에서 설정된 JMX 관련 설정들이 사용된다.
	 * 
	 * IOType이 NON_BLOCKING
	 * 
	 * @throws IOException 전송시 에러.
	 */
	private void startMessageTransport() throws IOException {
		// A previous transport is stopped first and its stop errors are ignored, so a reconnect is
		// not blocked by a transport that is already broken.
		if (transport != null) {
			try {
				transport.stop();
			} catch (Throwable t) {
			}
		}
		TransportFactory factory = TransportFactory.getTransportFactory("jeus");
		JEUSTransportConfig config = factory.createTransportConfig();

		config.setName("JMX[" + urlPath + "](remote: " + this.addr + ":" + this.port + ")");
		config.setIoType(IoType.NON_BLOCKING);

		config.setHost(this.addr);
		config.setPort(this.port);

		// timeout 값들 설정
		config.setConnectTimeout((int) connectTimeout);
		config.setEnablePing(true);
		config.setPingPeriod(JeusJMXProperties.JMXMP_PING_PERIOD);
		config.setPingTimeout(JeusJMXProperties.JMXMP_PING_TIMEOUT);

		// A value of 0 or less leaves the transport's own read timeout in place.
		if (checktmout > 0) {
			config.setReadTimeout(checktmout);
		}

		config.setVirtualID(urlPath);

		if (sslConfig != null) {
			sslConfig.setUseClientMode(true);
			config.setSSLConfig(sslConfig);
		}

		config.setContentHandlerClassLoader(defaultClassLoader);

		config.setSelectorGroupName("JMX[" + urlPath + "]");
		transport = (MessageTransport) factory.connect(config);
		// The listener is set before start so no message or exception arrives with no listener.
		transport.setTransportListener(this);

		try {
			transport.start();
		} catch (Throwable t) {
			if (t instanceof IOException) {
				throw (IOException) t;
			} else {
				throw new IOException(t);
			}
		}
	}
}
