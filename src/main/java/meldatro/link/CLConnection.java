/*
 * Declares what a CodeLink transport offers. It connects and disconnects with a code GUID, holds
 * the symbol table, registers symbols, and sends messages whose answers reach a callback
 * registered for a response command. Further callbacks can be registered and retired by command
 * number.
 */
package meldatro.link;

import java.util.Map;

/**
 * A CodeLink connection to a target: serial port, socket, CAN-USB or simulator.
 */
public interface CLConnection {

	public String getHostID();

	public void connect(String codeGUID) throws CLExceptions.CouldNotOpenPortException, CLExceptions.NoComponentDetectedException;

	public void disconnect();

	public String getCodeGUID();

	public void assignSymbolTable(Map<String, ExtendedCodeSymbol> symbols);

	public boolean sendMessage(CLMessage message, int responseCmd, CLCallBack back);

	public boolean sendMessage(CLMessage message, int responseCmd, CLCallBack back, long delay);

	public void registerCallback(int callBackCmd, CLCallBack back);

	public void retireCallback(int callBackCmd);

	public void registerSymbol(CLSymbol symbol);

	public void retireAllSymbols();
}
