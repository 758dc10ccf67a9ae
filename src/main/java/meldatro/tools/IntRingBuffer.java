package meldatro.tools;

import java.io.IOException;

/**
 * Fixed-size ring buffer of ints. Every change notifies the threads
 * waiting on this buffer.
 */
public class IntRingBuffer {
	// ringBuffer implementation
	int bufferLength;
	/**
	 * readPtr indexes the oldest value and writePtr the next free slot; len is kept separately
	 * because the two pointers are equal both when empty and when full.
	 */
	int readPtr = 0;
	int writePtr = 0;
	int len = 0;
	int[] data;

	public IntRingBuffer(int bufferLength) {
		this.bufferLength = bufferLength;
		data = new int[bufferLength];
		clear();
	}
	public synchronized void clear() {
		readPtr = 0;
		writePtr = 0;
		len = 0;
		this.notifyAll();
	}

	/*
	 * Returns false and stores nothing when the buffer is full.
	 */
	public synchronized boolean push(int b) {
		// Callers that must never lose data should check this result or use forcePush, which
		// overwrites instead.
		if(len==bufferLength) return false;
		data[writePtr] = b;
		len++;
		writePtr++;
		if(writePtr == bufferLength) writePtr=0;
		this.notifyAll();
		return true;
	}
	public synchronized void forcePush(int b) {
		// When full, the oldest value is dropped to make room
		if(len==bufferLength){ len--; readPtr++; if(readPtr==bufferLength) readPtr=0;}
		data[writePtr] = b;
		len++;
		writePtr++;
		if(writePtr == bufferLength) writePtr=0;
		this.notifyAll();
	}
	public synchronized int pop() throws IOException {
		if(len==0) throw new IOException("Buffer is empty.");
		int value = data[readPtr];
		len--;
		readPtr++;
		if(readPtr == bufferLength) readPtr=0;
		this.notifyAll();
		return value;
	}
	public synchronized void dump(int n) {
		// Take from reading buffer n characters
		if(n>len) n = len;
		len-=n;
		readPtr+=n;
		if(readPtr>=bufferLength) readPtr-=bufferLength;
		this.notifyAll();
	}
	public synchronized int available() {
		return len;
	}
	public synchronized boolean full() {
		return len == bufferLength;
	}
}
