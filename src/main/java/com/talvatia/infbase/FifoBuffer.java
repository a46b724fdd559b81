/*
 * A byte FIFO built from queued arrays, which callers read back in fixed-length chunks regardless
 * of how the arrays were split when enqueued. enque appends arrays to _data. deque moves the front
 * array into _headItem, tracks how much of it has been read in _headShift, and pulls further
 * arrays as needed. peek copies the same bytes without moving anything. Every public method is
 * synchronized on the buffer, so a size check and the read that follows cannot interleave with
 * other callers. Neither read fills partially: if fewer bytes are queued than the destination
 * length, it returns false and copies nothing.
 */
package com.talvatia.infbase;

import java.util.ArrayList;

class FifoBuffer
{
    public FifoBuffer()
    {
        _data = new ArrayList<byte[]>();
        _headItem = null;
        _headShift = 0;
    }

    public synchronized void clear()
    {
        _data.clear();
        _headItem = null;
        _headShift = 0;
    }

    public synchronized long getDataSize()
    {
        long size = 0;

        if (_headItem != null)
        {
            size += (_headItem.length - _headShift);
        }

        for (byte[] arr : _data)
        {
            size += arr.length;
        }

        return size;
    }

    public synchronized boolean enque(byte[] data)
    {
        // The array is kept by reference, so later writes to it by the caller change what is read
        // back.
        _data.add(data);
        return true;
    }

    public synchronized boolean deque(byte[] data)
    {
        if (getDataSize() < data.length)
        {
            return false;
        }

        int position = 0;

        while (position < data.length)
        {
            // When the head is missing or used up, the next queued array becomes the head. The
            // size check above guarantees one exists while bytes are still to be taken.
            if ((_headItem == null)
                    || (_headShift >= _headItem.length))
            {
                _headItem = _data.get(0);
                _headShift = 0;
                _data.remove(0);
            }

            int bytesToGet = data.length - position;

            // Example: reading 10 bytes when the head has 4 left copies 4 bytes, then the next
            // pass pulls the next array for the remaining 6.
            if (bytesToGet > (_headItem.length - _headShift))
            {
                bytesToGet = _headItem.length - _headShift;
            }

            System.arraycopy(_headItem, _headShift, data, position, bytesToGet);

            _headShift += bytesToGet;
            position += bytesToGet;
        }

        return true;
    }

    public synchronized boolean peek(byte[] data)
    {
        if (getDataSize() < data.length)
        {
            return false;
        }

        int position = 0;

        if ((_headItem != null)
                && (_headItem.length > _headShift))
        {
            int bytesToGet = data.length - position;

            if (bytesToGet > (_headItem.length - _headShift))
            {
                bytesToGet = _headItem.length - _headShift;
            }

            System.arraycopy(_headItem, _headShift, data, position, bytesToGet);


            position += bytesToGet;
        }

        for (int i = 0; (position < data.length) && (i < _data.size()); i++)
        {
            byte[] dataItem = _data.get(i);

            int bytesToGet = data.length - position;

            if (bytesToGet > dataItem.length)
            {
                bytesToGet = dataItem.length;
            }

            System.arraycopy(dataItem, 0, data, position, bytesToGet);

            position += bytesToGet;
        }

        return true;
    }

    private ArrayList<byte[]> _data;
    private byte[] _headItem;
    int _headShift;
}
