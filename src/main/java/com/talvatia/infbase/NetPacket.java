/*
 * Frames binary packets in a little-endian layout: a 20-byte header of checksum, payload length,
 * magic value, packet ID and command, then typed fields. To send, a subclass calls
 * preparePacketHeader, writes fields, then finishPacket, which fills in length and checksum;
 * getData copies the bytes and may pass them to native encodeData. To receive, fromBuffer
 * validates a header, copies in a whole frame and wraps it, after which getCommand positions reads
 * at the payload. One growable ByteBuffer holds the packet being built or read, so an instance
 * serves one packet at a time.
 */
package com.talvatia.infbase;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.UUID;

abstract class NetPacket {
	public static final long LONG_TO_UINT_MASK = 0xFFFFFFFFL;
	/**
	 * Seeded from the clock so IDs differ across runs; shared by all instances and advanced under
	 * the class lock.
	 */
	private static long sNextPacketID = System.currentTimeMillis();
	private static final int ALLOC_BUFFER_SIZE = 1024 * 64;

	private static synchronized int getNextPacketID() {
		return (int)(sNextPacketID++ & LONG_TO_UINT_MASK);
	}
	
	protected ByteBuffer _byteBuffer = ByteBuffer.allocate(ALLOC_BUFFER_SIZE);
	protected int _dataLen;

	public NetPacket() {
	}

	protected abstract int getPacketHeader();

	protected abstract long getPacketMask();

	synchronized void verifyBufferSize(int sizeToWrite) {
		if (_byteBuffer.remaining() < sizeToWrite) {
			// Grows by sizeToWrite rounded up to a multiple of 64 KiB, e.g. 100 bytes adds 65536
			// and 70000 adds 131072.
			int extraAllocateSize = (sizeToWrite + ALLOC_BUFFER_SIZE - 1) / ALLOC_BUFFER_SIZE * ALLOC_BUFFER_SIZE;
			ByteBuffer newBuffer = ByteBuffer.allocate(_byteBuffer.capacity() + extraAllocateSize);
			// copy the bytes already written
			_byteBuffer.flip();
			newBuffer.put(_byteBuffer);
			_byteBuffer = newBuffer;
		}
	}

	protected void writeDataLength(int dataLen) {
	    // The length slot holds only payload bytes, excluding the 20-byte header, which fromBuffer
	    // adds back.
	    _byteBuffer.putInt(4, Integer.reverseBytes(dataLen - HEADER_LENGTH));
	}

	protected void writeCheckSum(int checksum) {
	    _byteBuffer.putInt(0, Integer.reverseBytes(checksum));
	}
	
    protected void write(int value) {
    	verifyBufferSize(4);
    	// ByteBuffer writes big-endian, so reversing the bytes puts values on the wire
    	// little-endian; every read reverses them back.
    	_byteBuffer.putInt(Integer.reverseBytes(value));
    }

    protected void write(float value) {
    	verifyBufferSize(4);
    	_byteBuffer.putInt(Integer.reverseBytes(Float.floatToIntBits(value)));
    }

    protected void write(long value) {
    	verifyBufferSize(8);
    	_byteBuffer.putLong(Long.reverseBytes(value));
    }

    protected void write(double value) {
    	verifyBufferSize(8);
    	_byteBuffer.putLong(Long.reverseBytes(Double.doubleToLongBits(value)));
    }

    protected void write(String value) {
    	if (value == null) {
    		write(0);
    		return;
    	}
    	try {
			byte[] pString = value.getBytes("GB2312");
			// Each byte is XORed with a running mask that starts at CHAR_MASK and afterwards
			// equals the previous plain byte, e.g. plain 0x41 becomes 0x56 and the mask becomes
			// 0x41, which readString mirrors.
			byte byMask = CHAR_MASK;
	    	for (int i=0; i<pString.length; ++i) {
				pString[i] ^= byMask;
				byMask ^= pString[i];
			}

			verifyBufferSize(4 + pString.length);
	    	write(pString.length);
	    	if (pString.length > 0) {
	    		_byteBuffer.put(pString);
	    	}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			write(0);	// write an empty string
		}
    }
    
    protected void write(byte[] value) {
    	// Null and empty arrays both go out as length 0, and readByteArray turns either into an
    	// empty array.
    	if (value == null) {
    		write(0);
    		return;
    	}
    	verifyBufferSize(4 + value.length);
    	write(value.length);
    	if (value.length > 0)
        	_byteBuffer.put(value);
    }
    
    protected void write(UUID value) {
    	write(value.getMostSignificantBits());
    	write(value.getLeastSignificantBits());
    }

    public int getCommand() {
        // Leaves the position at 20, the first payload byte, so readers call this before reading
        // fields; the top bit is masked off the command.
        _byteBuffer.position(16);
        return readInt() & COMMAND_MASK;
    }
    
    public int getPacketID() {
        _byteBuffer.position(12);
        return readInt();
    }

    protected void prepareRead() {
        getCommand();
    }
    
    protected int readInt() {
		return Integer.reverseBytes(_byteBuffer.getInt());
	}
    
    protected float readFloat() {
		return Float.intBitsToFloat(Integer.reverseBytes(_byteBuffer.getInt()));
	}
    
    protected long readLong() {
		return Long.reverseBytes(_byteBuffer.getLong());
	}
    
    protected double readDouble() {
		return Double.longBitsToDouble(Long.reverseBytes(_byteBuffer.getLong()));
	}
    
	protected String readString() {
		int length = readInt();
		if (length == 0) return "";
		// A negative length or one beyond the remaining bytes throws BufferUnderflowException,
		// which the subclass get methods catch.
		checkReadLength(length);
		
		byte[] pString = new byte[length];
		_byteBuffer.get(pString);
		byte byMask = CHAR_MASK;
		for (int i=0; i<pString.length; ++i) {
			pString[i] ^= byMask;
			byMask = pString[i];
		}
		try {
			return new String(pString, "GB2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	private void checkReadLength(int length) {
		if (length < 0 || length > _byteBuffer.remaining())
			throw new BufferUnderflowException();
	}

	protected byte[] readByteArray() {
		int length = readInt();
		checkReadLength(length);
		byte[] data = new byte[length];
		if (length != 0)
	    	_byteBuffer.get(data);
		return data;
	}

	protected UUID readUUID() {
		return new UUID(readLong(), readLong());
	}
	
	protected static long byte2Dword(int by) {
		long dw = by;
		for (int i=0; i<5; ++i)
		{
			// Precedence makes this (by + i) ^ 165; masking after each round keeps the result
			// within 32 bits.
			dw *= (by + i ^ 165);
			dw <<= 3;
			dw += (by + i ^ 245);
			dw &= LONG_TO_UINT_MASK;
		}
		return dw;
	}
	
    protected native void encodeData(long mask, byte[] data);

    protected int calculateCheckSum(int dataLen) {
        long sum = 0;
        // Reads an overlapping little-endian int at every byte offset after the checksum field, so
        // the stored checksum never feeds its own value.
        for (int i = 4; i < dataLen - 4; ++i) {
            long d = (LONG_TO_UINT_MASK & Integer.reverseBytes(_byteBuffer.getInt(i)));
            sum &= LONG_TO_UINT_MASK;
            sum = ((sum << 16) ^ (d >> 8)) ^ ((sum >> 16) ^ (d << 8));
        }
        sum &= LONG_TO_UINT_MASK;
        return (int) sum;
    }
	
	protected void preparePacketHeader(int command) {
	    preparePacketHeader(command, 0);
	}

	protected void preparePacketHeader(int command, int packetID) {
	    // 0 means no ID was given, and a fresh one is taken from the shared counter.
	    if (packetID == 0)
	        packetID = getNextPacketID();
	    int checksum = 0;
	    int dataLength = 0;
	    _dataLen = 0;
	    _byteBuffer.rewind();
	    write(checksum);
	    write(dataLength);
	    write(getPacketHeader());
	    write(packetID);
	    write(command);
	}

	
	protected void finishPacket() {
	    _dataLen = _byteBuffer.position();
	    writeDataLength(_dataLen);
	    writeCheckSum(calculateCheckSum(_dataLen));
	}
	
	public byte[] getData(boolean encode) {
	    // Copies only the _dataLen bytes set by finishPacket, so it must follow a build.
	    byte[] outData = new byte[_dataLen];
	    _byteBuffer.rewind();
	    _byteBuffer.get(outData);
	    if (encode)
	    	encodeData(getPacketMask(), outData);
	    return outData;
	}

	private static int readInt(ByteBuffer bb) {
		return Integer.reverseBytes(bb.getInt());
	}
	
	public boolean fromBuffer(FifoBuffer buffer, boolean encodedData, boolean abortInvalidData) {
		byte[] header = new byte[HEADER_LENGTH];
	    if (!buffer.peek(header))
	    	return false;

        if (encodedData) {
            // Decodes a peeked copy, so the queued bytes stay untouched and are decoded again in
            // full below.
            encodeData(getPacketMask(), header);
        }
	    ByteBuffer bb = ByteBuffer.wrap(header);
        readInt(bb);//checksum
	    int dataLength = readInt(bb);
	    int packetHeader = readInt(bb);
	    if (getPacketHeader() != packetHeader
	    		|| dataLength < 0 || dataLength > Integer.MAX_VALUE - HEADER_LENGTH) {
	    	// A wrong magic value or impossible length means the stream is out of step; clearing
	    	// discards all queued bytes.
	    	if (abortInvalidData)
	    		buffer.clear();
	    	return false;
	    }

	    // Not enough bytes yet: nothing is consumed, so a later call can retry once more data
	    // arrives.
	    if (buffer.getDataSize() < HEADER_LENGTH + dataLength)
	    	return false;
	    
	    byte[] data = new byte[HEADER_LENGTH + dataLength];
	    buffer.deque(data);
	    if (encodedData)
	        encodeData(getPacketMask(), data);
	    
	    _byteBuffer = ByteBuffer.wrap(data);
	    return true;
	}
	
	public boolean fromBuffer(byte[] buffer, boolean encodedData) {
		if (buffer.length < HEADER_LENGTH)
			return false;

		byte[] header = new byte[HEADER_LENGTH];
	    System.arraycopy(buffer, 0, header, 0, HEADER_LENGTH);
	    
	    if (encodedData) {
            encodeData(getPacketMask(), header);
        }
	    ByteBuffer bb = ByteBuffer.wrap(header);
        readInt(bb);//checksum
	    int dataLength = readInt(bb);
	    int packetHeader = readInt(bb);
	    if (getPacketHeader() != packetHeader)
	    	return false;

	    if (dataLength < 0 || dataLength > buffer.length - HEADER_LENGTH)
	    	return false;

	    if (buffer.length < HEADER_LENGTH + dataLength)
	    	return false;
	    
	    byte[] data = new byte[HEADER_LENGTH + dataLength];
	    System.arraycopy(buffer, 0, data, 0, HEADER_LENGTH + dataLength);
	    if (encodedData)
	        encodeData(getPacketMask(), data);
	    
	    _byteBuffer = ByteBuffer.wrap(data);
	    return true;
	}

	private static final int HEADER_LENGTH = 20;
	protected static final byte CHAR_MASK = 0x17;
	static final int COMMAND_MASK = 0x7FFFFFFF;
}
