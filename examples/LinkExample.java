/*
 * The MeldaTro link library in short: connect to a board running CodeLink
 * firmware, list its symbols, write values and read them back.
 *
 *   java -cp "target/classes:target/lib/*" examples/LinkExample.java <port> [symbols.xml]
 *
 * <port>: sim (the built-in simulator), a serial port, host:port, or canusb:<serial port>.
 */
import meldatro.link.CLExceptions;
import meldatro.link.CSSymbol;
import meldatro.link.CodeClient;
import meldatro.link.CodeLink;
import meldatro.tools.CSUtils;
import meldatro.tools.ReturnError;

import java.util.Arrays;

import org.jdom.Document;

public class LinkExample {

	public static void main(String[] args) throws Exception {
		String port = args.length > 0 ? args[0] : "sim";
		Document doc = CSUtils.readXMLDoc(args.length > 1 ? args[1] : "examples/symbols.xml");

		CodeClient client = new CodeClient();
		ReturnError err = client.activate(doc, port);
		if (err.error != 0) {
			System.out.println("Error: " + err.message);
			System.exit(1);
		}

		for (String name : client.getSymbolNames())
			System.out.println("Symbol " + name + " [" + client.getSymbolUnit(name) + "] "
					+ Arrays.toString(client.getSymbolEditChoices(name)));

		String[][] values = { { "speed", "-123" }, { "counter", "100000" }, { "voltage", "200.0" }, { "mode", "RUN" } };
		for (String[] v : values) {
			CSSymbol sym = (CSSymbol) CodeLink.getSymbol(v[0]);
			sym.setValue(new String[] { v[1] });
			System.out.println("Write " + v[0] + " = " + v[1] + (client.writeVariable(sym) ? "" : " failed"));
		}
		for (String[] v : values) {
			CSSymbol sym = (CSSymbol) CodeLink.getSymbol(v[0]);
			int tries = 0;
			do
				client.readVariable(sym); // a busy line may need another try
			while (!sym.dataIsComplete() && ++tries < 3);
			System.out.println("Read " + v[0] + " = " + sym.getValue()[0] + " " + sym.getUnit());
		}

		try {
			((CSSymbol) CodeLink.getSymbol("speed")).setValue(new String[] { "5000" });
		} catch (CLExceptions.LimitsViolationException e) {
			System.out.println("speed = 5000: LimitsViolationException");
		}

		client.close();
		System.exit(0);
	}
}
