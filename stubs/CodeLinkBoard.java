/*
 * STAND-IN for a board running CodeLink firmware. No real board is here: the
 * project's own simulator, meldatro.simlink.SimCom, made from the symbols
 * document, answers the CLMessageCodec frames that arrive on a TCP connection.
 *
 *   java -cp "target/classes:target/lib/*" stubs/CodeLinkBoard.java 7010 examples/symbols.xml
 * For a serial port, socat links a pseudo-terminal to it:
 *   socat PTY,link=/tmp/ttyCL,raw,echo=0 TCP:localhost:7010
 */
import meldatro.link.CLMessage;
import meldatro.link.CLMessageCodec;
import meldatro.simlink.SimCom;
import meldatro.tools.CSUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.jdom.Document;

public class CodeLinkBoard {

	public static void main(String[] args) throws Exception {
		Document doc = CSUtils.readXMLDoc(args[1]);
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("CodeLink board stand-in listening on port " + args[0]);
		while (true) {
			final Socket s = server.accept();
			new Thread(() -> serve(s, doc)).start();
		}
	}

	static void serve(Socket s, Document doc) {
		SimCom sim = new SimCom("board", doc);
		sim.open("board");
		Thread writer = new Thread(() -> {
			try {
				OutputStream out = s.getOutputStream();
				while (true) {
					CLMessage m;
					synchronized (sim.rlInBuf) {
						while (sim.rlInBuf.remoteBufAvailable() == 0)
							sim.rlInBuf.wait();
						m = sim.rlInBuf.remoteBufPop();
					}
					for (int b : CLMessageCodec.encodeMessage(m))
						out.write(b);
					out.flush();
				}
			} catch (Exception e) {
				// connection closed
			}
		});
		writer.start();
		try {
			InputStream in = s.getInputStream();
			CLMessageCodec codec = new CLMessageCodec();
			for (int b = in.read(); b >= 0; b = in.read()) {
				codec.dataIn(b);
				while (codec.available() > 0)
					sim.send(codec.getMessage());
			}
		} catch (Exception e) {
			// connection closed
		}
		sim.close();
		writer.interrupt();
		System.out.println("Connection closed");
	}
}
