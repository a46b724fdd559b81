package com.talvatia.infbase;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class TalvaTiaRtspPlayer {
	final String LOG_TAG = "TalvaTiaRtspPlayer";
	
    private static final String g_urlHeader = "TalvaTiaRtsp://";
 
    /**
     * Precondition: url starts with the header, as checked by isTalvaTiaRtspStream.
     */
    static private String getUrlWithoutProtocol(String url)
    {
    	return url.substring(g_urlHeader.length());
    }
    
    static private boolean isTalvaTiaRtspStream(String url)
    {
    	// Compares only the first prefix-length characters, ignoring case.
    	return g_urlHeader.equalsIgnoreCase(url.substring(0, g_urlHeader.length()));
    }

    private String _streamUrl;
    private Surface _renderSurface;
    /**
     * Written by open and close on the caller's thread and polled by all three worker loops;
     * clearing it makes each loop finish its current pass and exit.
     */
    private volatile boolean	_work;
    private Thread _commThread;
    private Thread _decodeThread;
    /**
     * Hands packets from the network thread to the decode thread. It is touched only through the
     * synchronized enquePacket and dequePacket, and by close after the threads have been joined.
     */
    private ArrayList<LivePacket> _packetList;
    
    public TalvaTiaRtspPlayer()
	{
    	_streamUrl = null;
    	_work = false;
    	_commThread = null;
    	_decodeThread = null;
    	_renderSurface = null;
    	_packetList = new ArrayList<LivePacket>();
	}
    
	private synchronized void enquePacket(LivePacket packet)
    {
    	_packetList.add(packet);
    }
	
	/**
	 * Limits the backlog warning below to one per second.
	 */
	long lastLogPacketCacheTime = System.currentTimeMillis();
	private synchronized LivePacket dequePacket()
    {
    	if ( _packetList.isEmpty() )
    		return null;
    	int packetNum = _packetList.size();
    	// Warns when more than 50 packets are waiting, which means decoding is falling behind the
    	// network.
    	if ( packetNum > 50 && (System.currentTimeMillis() - lastLogPacketCacheTime) > 1000 )
    	{
    		lastLogPacketCacheTime = System.currentTimeMillis();
    		Log.w(LOG_TAG, String.format("%s  %d packets to decode)", _streamUrl, packetNum) );
    	}		
    	// Returns the oldest packet first; on an empty list it returns null, so the decode thread
    	// idles.
    	return _packetList.remove(0);
    }
    
    Runnable commTask=new Runnable() {
        public void run() {
            // Network loop: it parses the url once, then connects, reads, sends keep-alives and
            // reconnects until the work flag clears.
            String url = getUrlWithoutProtocol(_streamUrl);
    		String streamName = "";
            String serverName = url;
            // Splits "server/stream" at the first slash, so "host:9000/live/a" gives server
            // "host:9000" and stream "live/a". Without a slash the whole text is the server and
            // the stream name stays empty.
            int pathPos = url.indexOf('/');
            if ( pathPos >= 0 )
            {
                streamName = url.substring(pathPos+1);
                serverName = url.substring(0, pathPos);
            }
            // Default port, used when the url gives none.
            int serverPort = 8888;
        	int portPos = serverName.indexOf(':');
            if ( portPos >= 0 )
            {
                try {
                	// A port that is not a number keeps 8888, but the ":..." suffix is still cut
                	// from the host name below.
                	serverPort = Integer.parseInt( serverName.substring(portPos+1) );
				} catch (Exception e) {}
        		serverName = serverName.substring(0, portPos);
            }
            
        	Socket socket = null;
        	OutputStream outStream = null;
    	    InputStream inStream = null;
    	    // Holds received bytes that do not yet form a whole packet. It is cleared on each new
    	    // connection so leftovers from an old socket are never joined to new data.
    	    FifoBuffer cacheBuffer = new FifoBuffer();
        	long minTryConnectInterval = 2000;
        	// Set one interval in the past so the first connect attempt happens at once.
        	long lastTryConnectTime = System.currentTimeMillis() - minTryConnectInterval;
        	long lastReadPacketTime = System.currentTimeMillis();
        	long lastSendPacketTime = System.currentTimeMillis();
        	LivePacket  sendingPacket = new LivePacket();
        	LivePacket	receivedPacket = new LivePacket();
            while (_work)
            {
            	boolean isIdle = true;
            	try {
					if ( socket == null )
					{
						// Connect attempts are at least 2000 ms apart, both after a failure and
						// after a timeout.
						if ( (System.currentTimeMillis() - lastTryConnectTime) >= minTryConnectInterval )
						{
							lastTryConnectTime = System.currentTimeMillis();
							
				            Log.w(LOG_TAG, String.format("%s connecting %s:%d)", _streamUrl, serverName, serverPort) );
							socket = new Socket(serverName, serverPort);
							outStream = socket.getOutputStream();
				    	    inStream = socket.getInputStream();
							cacheBuffer.clear();
							// The open request naming the stream is the first thing sent on every
							// connection.
							sendingPacket.buildOpenPacket(streamName);
							outStream.write( sendingPacket.getData(false) );
							lastSendPacketTime = System.currentTimeMillis();
							// Both timers restart here, so the keep-alive and the 10 second read
							// timeout are counted from the connect.
							lastReadPacketTime = System.currentTimeMillis();
							isIdle = false;
						}
					}
					
					if ( inStream != null && inStream.available() > 0 )
					{
						lastReadPacketTime = System.currentTimeMillis();
						// Reads only what is already available, so the loop never blocks and its
						// keep-alive and timeout checks keep running.
						byte[] data = new byte[inStream.available()];
						inStream.read(data);
						cacheBuffer.enque(data);
	
						// Pulls packets out while fromBuffer succeeds. A fresh LivePacket is
						// allocated after each one because the queued object now belongs to the
						// decode thread and must not be refilled.
						while ( receivedPacket.fromBuffer(cacheBuffer, false, false) )
						{
							enquePacket(receivedPacket);
							receivedPacket = new LivePacket();
						}
						isIdle = false;
					}
					
					if ( outStream != null )
					{
						// Sends a keep-alive when nothing has been sent for more than 3000 ms.
						if ( (System.currentTimeMillis() - lastSendPacketTime) > 3000 )
						{
							sendingPacket.buildAlivePacket();
							outStream.write( sendingPacket.getData(false) );
							lastSendPacketTime = System.currentTimeMillis();
						}
					}
					
					// Drops the connection when nothing has arrived for 10000 ms; the top of the
					// loop then reconnects once the retry interval allows.
					if ( socket != null && (System.currentTimeMillis() - lastReadPacketTime) > 10000 )
					{
						socket.close();
						outStream = null;
						socket = null;
					}
				} catch (Exception e) {
					// A failed connect leaves socket null here; close then throws inside its own
					// try, and that case is caught as well.
					try {
						socket.close();
					} catch (Exception e2) {}
					outStream = null;
					socket = null;
				}
	        
				// Sleeps only when this pass neither connected nor read, so data arriving in
				// bursts is drained without delay.
				if ( isIdle )
				{
	                try {
	                	// 休息 10ms
	                    Thread.sleep(10);
	                } catch (InterruptedException e) {
	    				e.printStackTrace();
	    			}
				}
            } // end while (_work)
            
            // Closes the connection after the work flag is cleared.
            if ( socket != null )
            {
            	try {
					socket.close();
				} catch (Exception e2) {}
				outStream = null;
				socket = null;
            }
        }
    };
    
    Runnable decodeTask=new Runnable() {
        public void run() {
        	// Decode loop: it handles at most one packet per pass, then services video output and
        	// audio output, and sleeps 10 ms when none of these did anything.
        	MediaCodec	videoDecoder = null;
        	boolean	videoDecodeError = false;
        	MediaCodec	audioDecoder = null;
        	boolean	audioDecodeError = false;
        	long	lastLogNextRenderTime = System.currentTimeMillis();
        	// Index of a decoded video output buffer held until its render time, or -1 when none
        	// is held.
        	int		nextRenderVideoFrameIndex = -1;
        	long	nextRenderVideoTime = System.currentTimeMillis();
            ByteBuffer[] videoInputBuffers = null;
        	int		nextRenderAudioFrameIndex = -1;
            ByteBuffer[] audioInputBuffers = null;
        	
            // After a decoder is (re)created, video data is dropped until a key frame arrives, so
            // decoding starts at a key frame.
            boolean waitIFrame = true;
        	// dts of that first key frame. Timestamps queued to both decoders are offsets from it,
        	// and it stays 0 until a video key frame is seen.
        	long startDts = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Counts the frames rendered immediately while the presentation clock is being set up.
            int noSyncVideoFrameCount = 0;
        	long startPresentationTime = System.currentTimeMillis();
    	    StreamInfo streamInfo = new StreamInfo();
    	    AvPacket avPacket = new AvPacket();
            // Holds a packet across passes when its decoder had no free input buffer, so the
            // packet is retried rather than lost.
            LivePacket  receivedPacket = null;
            while (_work) {
            	boolean isIdle = true;
            	
            	if ( receivedPacket == null )
            		receivedPacket = dequePacket(); 
            	if ( receivedPacket != null )
            	{
            		switch( receivedPacket.getCommand() )
            		{
            		// Alive, ack, nak and open carry nothing for the decoder and are dropped.
            		case LivePacket.CMD_ALIVE:
            		case LivePacket.CMD_ACK:
            		case LivePacket.CMD_NAK:
            		case LivePacket.CMD_OPEN:
            			receivedPacket = null;
            			break;
            		case LivePacket.CMD_STREAM_INFO:
                        try {
                        	// Both decoders are released first, so each stream-info packet starts
                        	// from fresh decoders. If the info cannot be parsed, no decoder exists
                        	// afterwards and data packets are dropped.
                        	if ( videoDecoder != null )
                        	{
                                videoDecoder.stop();
                                videoDecoder.release();
                        	}
						} catch (Exception e) {
	        				e.printStackTrace();
						}
                    	videoDecoder = null;
                    	videoInputBuffers = null;
                        try {
                        	if ( audioDecoder != null )
                        	{
                        		audioDecoder.stop();
                                audioDecoder.release();
                        	}
						} catch (Exception e) {
	        				e.printStackTrace();
						}
                    	audioDecoder = null;
                    	audioInputBuffers = null;
                        
            			if ( receivedPacket.getStreamInfo(streamInfo) )
            			{
            				if ( streamInfo.videoCodecID == 28 ) // H.264
            				{
            					try {
									videoDecodeError = false;
	                				// Configured with the render surface, so
	                				// releaseOutputBuffer(index, true) later draws the frame
	                				// without copying it.
	                				videoDecoder = MediaCodec.createDecoderByType("video/avc");
	                				MediaFormat format = MediaFormat.createVideoFormat("video/avc", streamInfo.videoWidth, streamInfo.videoHeight);
	                				format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
	                				if ( streamInfo.videoExtraData != null && streamInfo.videoExtraData.length > 0 )
	                					format.setByteBuffer("csd-0", ByteBuffer.wrap(streamInfo.videoExtraData));
	                				videoDecoder.configure(format, _renderSurface, null, 0);
	            					videoDecoder.start();
	            					videoInputBuffers = videoDecoder.getInputBuffers();
	            					// Resets key-frame waiting and render pacing for the new
	            					// decoder.
	            					waitIFrame = true;
	            					noSyncVideoFrameCount = 0;
	            					nextRenderVideoFrameIndex = -1;
	            					nextRenderVideoTime = System.currentTimeMillis();
	            					startPresentationTime = System.currentTimeMillis();
	            					
	            					Log.w(LOG_TAG, String.format("%s StreamInfo %dx%d)", _streamUrl,
	            							streamInfo.videoWidth,
	            							streamInfo.videoHeight) );
								} catch (Exception e) {
			        				e.printStackTrace();
			        				videoDecodeError = true;
								}
            				}
            				
                            // Any non-zero audio codec id leads to an attempt to decode audio.
                            if ( streamInfo.audioCodecID != 0 )
                            {
            					try {
									audioDecodeError = false;
									// First tries the "audio/ffmpeg" type, passing the codec id
									// through "ffmpeg-codecid". If this creation or configuration
									// throws, the error flag sends control to the fallback below.
									audioDecoder = MediaCodec.createDecoderByType("audio/ffmpeg");
		            				MediaFormat format = MediaFormat.createAudioFormat("audio/ffmpeg", streamInfo.audioSampleRate, streamInfo.audioChannels);
		            				format.setInteger("ffmpeg-codecid", streamInfo.audioCodecID);
	                				if ( streamInfo.audioExtraData != null && streamInfo.audioExtraData.length > 0 )
	                					format.setByteBuffer("csd-0", ByteBuffer.wrap(streamInfo.audioExtraData));
		            				audioDecoder.configure(format, null, null, 0);
		            				audioDecoder.start();
		            				audioInputBuffers = audioDecoder.getInputBuffers();
		            				nextRenderAudioFrameIndex = -1;
								} catch (Exception e) {
			        				e.printStackTrace();
			        				audioDecodeError = true;
								}
            					// fall back to a platform decoder chosen by codec id
            					if ( audioDecodeError )
                				{
                					if ( audioDecoder != null )
                        			{
	                					try { 		
	                						audioDecoder.stop();
	                						audioDecoder.release();
	            						} catch (Exception e) {
	                        				e.printStackTrace();
	            						}
	                                	audioDecoder = null;
	                                	audioInputBuffers = null;
                        			}
                					try {
	                					audioDecodeError = false;
	                					// Codec ids not listed in the switch keep this default
	                					// type.
	                					String audioMime = "audio/mp4a-latm";
	                					switch( streamInfo.audioCodecID )
	                					{
	                					case 86016:
	                						audioMime = "audio/mpeg";
	                						break;
	                					case 86019:
	                						audioMime = "audio/ac3";
	                						break;
	                					case 86021:
	                						audioMime = "audio/vorbis";
	                						break;
	                					case 65542:
	                						audioMime = "audio/g711-mlaw";
	                						break;
	                					case 65543:
	                						audioMime = "audio/g711-alaw";
	                						break;
	                					}
	                					audioDecoder = MediaCodec.createDecoderByType(audioMime);
			            				MediaFormat format = MediaFormat.createAudioFormat(audioMime, streamInfo.audioSampleRate, streamInfo.audioChannels);
			            				// The AAC profile is set whatever type was chosen.
			            				format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			            				if ( streamInfo.audioExtraData != null && streamInfo.audioExtraData.length > 0 )
			            					format.setByteBuffer("csd-0", ByteBuffer.wrap(streamInfo.audioExtraData));
			            				audioDecoder.configure(format, null, null, 0);
			            				audioDecoder.start();
			            				audioInputBuffers = audioDecoder.getInputBuffers();
			            				nextRenderAudioFrameIndex = -1;
									} catch (Exception e) {
				        				e.printStackTrace();
				        				audioDecodeError = true;
									}
                				}
                            }
            			}
            			
            			// The stream-info packet is consumed whether or not decoder setup
            			// succeeded.
            			receivedPacket = null;
            			break;
            		case LivePacket.CMD_VIDEO_DATA:
            			// Video data is dropped while no usable video decoder exists.
            			if ( videoInputBuffers != null )
            			{
	            			if ( receivedPacket.getVideoData(avPacket) )
	            			{
	            				if ( waitIFrame )
	            				{
	            					// Non-key frames are dropped while waiting; the break leaves
	            					// the switch.
	            					if ( !avPacket.isKeyFrame() )
	            					{
	            						receivedPacket = null;
	            						break;
	            					}
	            					waitIFrame = false;
	            					startDts = avPacket.dts;
	            				}
								try {
			            			// Waits up to 1000 microseconds for an input buffer. If none
			            			// is free, receivedPacket is kept and retried on the next
			            			// pass.
			            			int inputBufIndex = videoDecoder.dequeueInputBuffer(1000);
			            			if ( inputBufIndex >= 0 )
			            			{
			                			videoInputBuffers[inputBufIndex].rewind();
				            			videoInputBuffers[inputBufIndex].put(avPacket.data);
		    	        				// Converts the dts offset by multiplying by 100/9, so an
		    	        				// offset of 9000 gives a presentation time of 100000.
		    	        				videoDecoder.queueInputBuffer(inputBufIndex, 0, avPacket.data.length, (avPacket.dts - startDts) * 100 / 9, 0);
	            						receivedPacket = null;
			            			}
								} catch (Exception e) {
			        				e.printStackTrace();
			        				videoDecodeError = true;
								}
	            			}
	            			else
	            			{
	            				receivedPacket = null;
	            			}
            			}
            			else
            			{
            				receivedPacket = null;
            			}
            			break;
            		case LivePacket.CMD_AUDIO_DATA:
            			if ( audioInputBuffers != null )
            			{
	            			if ( receivedPacket.getAudioData(avPacket) )
	            			{
								try {
			            			int inputBufIndex = audioDecoder.dequeueInputBuffer(1000);
			            			if ( inputBufIndex >= 0 )
			            			{
			            				audioInputBuffers[inputBufIndex].rewind();
			            				audioInputBuffers[inputBufIndex].put(avPacket.data);
			            				// Uses the same video start dts but divides by 18, so an
			            				// offset of 9000 gives 50000 here.
			            				audioDecoder.queueInputBuffer(inputBufIndex, 0, avPacket.data.length, (avPacket.dts - startDts) * 100 / 18, 0);
	            						receivedPacket = null;
			            			}
			            			else
			            			{
										// The packet stays in receivedPacket and is offered again
										// on the next pass.
										Log.w(LOG_TAG, String.format("%s skip audio packet", _streamUrl) );
			            			}
								} catch (Exception e) {
			        				e.printStackTrace();
			        				audioDecodeError = true;
								}
	            			}
	            			else
	            			{
	            				receivedPacket = null;
	            			}
            			}
            			else
            			{
            				receivedPacket = null;
            			}
            			break;
            		default:
            			receivedPacket = null;
            			break;
            		}
            		
            		// A consumed packet counts as work, so this pass skips its sleep.
            		if ( receivedPacket == null )
            			isIdle = false;
            	}

            	// A decoder that threw is released, and its input buffers are set to null so
            	// packets of that kind are dropped until the next stream info.
            	if ( videoDecodeError && videoDecoder != null )
            	{
            		try {
						videoDecoder.stop();
						videoDecoder.release();
            		} catch (Exception e) {
        				e.printStackTrace();
        			}
					videoDecoder = null;
                	videoInputBuffers = null;
            	}
            	
            	if ( audioDecodeError && audioDecoder != null )
            	{
            		try {
						audioDecoder.stop();
						audioDecoder.release();
            		} catch (Exception e) {
        				e.printStackTrace();
        			}
					audioDecoder = null;
                	audioInputBuffers = null;
            	}
            	
            	try {
	            	if ( videoDecoder != null )
	            	{
	            		// Renders the held frame once its scheduled wall-clock time has been
	            		// reached.
	            		if ( nextRenderVideoFrameIndex >= 0 && System.currentTimeMillis() >= nextRenderVideoTime )
	                {
	                	videoDecoder.releaseOutputBuffer(nextRenderVideoFrameIndex, true);
				    	nextRenderVideoFrameIndex = -1;
	                	isIdle = false;
	                }
	            	
	            	if ( nextRenderVideoFrameIndex < 0 )
	            	{
	            		// Only one output frame is held at a time, and a new one is dequeued only
	            		// after the previous one has been rendered; a timeout of 0 means this call
	            		// never waits.
	            		int outIndex = videoDecoder.dequeueOutputBuffer(info, 0);
				        if ( outIndex >= 0 )
				        {
				        	nextRenderVideoFrameIndex = outIndex;
				        	// the first frames render at once and set the presentation start time
				        	if ( noSyncVideoFrameCount < 50 )
				        	{
				        		noSyncVideoFrameCount++;
				        		nextRenderVideoTime = System.currentTimeMillis();
				        		// Wall time minus presentation time in ms. Keeping the latest
				        		// value means later frames are scheduled no earlier than the
				        		// latest-arriving of these first 50 frames; for example, a frame
				        		// with pts 2000000 dequeued at wall time T gives T-2000.
				        		long startTime = System.currentTimeMillis() - info.presentationTimeUs/1000;
				        		if ( startPresentationTime < startTime )
				        			startPresentationTime = startTime;
				        	}
				        	else
				        	{
				        		// From the 51st frame on, a frame renders at start + pts/1000, so
				        		// start S and pts 3000000 give S+3000.
				        		nextRenderVideoTime = startPresentationTime + info.presentationTimeUs/1000;
				        		// Logs lateness greater than 400 ms, at most once per second.
				        		if ( System.currentTimeMillis() >= nextRenderVideoTime + 400 && System.currentTimeMillis()-lastLogNextRenderTime > 1000 )
				        		{
				        			lastLogNextRenderTime = System.currentTimeMillis();
				        			Log.w(LOG_TAG, String.format("%s NextRenderTime %d", _streamUrl, System.currentTimeMillis()-nextRenderVideoTime) );
				        		}
				        	}
				    	}
	            	}
	            }
	        } catch (Exception e) {
				e.printStackTrace();
			}
            	
            	try {
                	if ( audioDecoder != null )
                	{
                		if ( nextRenderAudioFrameIndex >= 0 )
                        {
                        	// The held audio output buffer is returned to the codec one pass after
                        	// its bytes were copied.
                        	audioDecoder.releaseOutputBuffer(nextRenderAudioFrameIndex, true);
                            nextRenderAudioFrameIndex = -1;
                        	//release the index
                        	isIdle = false;
                        }
                    	
                    	if ( nextRenderAudioFrameIndex < 0 )
                    	{
                    		int outIndex = audioDecoder.dequeueOutputBuffer(info, 0);
    				        if ( outIndex >= 0 )
                        	{
    				        	nextRenderAudioFrameIndex = outIndex;
    				        	
	                			// Copies the output into a new array so the codec buffer can be
	                			// given back. Each frame is tagged with the current stream-info
	                			// format so the audio thread can detect format changes.
	                			ByteBuffer [] outBuf = audioDecoder.getOutputBuffers();
	            				AudioData audioData = new AudioData();
	            				audioData.presentationTimeUs = info.presentationTimeUs;
	            				audioData.sampleRate = streamInfo.audioSampleRate;
	            				audioData.channels = streamInfo.audioChannels;
	                			byte[] temp = new byte[info.size];
	            				outBuf[outIndex].get(temp);
	            				audioData.data = ByteBuffer.wrap(temp);
	        					// Locks the list itself, which is the same monitor its
	        					// synchronized methods use.
	        					synchronized(mAudioData) {
				            		mAudioData.addAudio(audioData);
	    		        		}
    				        }
                    	}
                	}
            	} catch (Exception e) {
    				e.printStackTrace();
    			}
		        	
				if ( isIdle )
				{
	                try {
	                	// 休息 10ms
	                    Thread.sleep(10);
	                } catch (InterruptedException e) {
	    				e.printStackTrace();
	    			}
				}
            } // end while (_work)
            
            try {
            	// Releases both decoders after the work flag clears.
            	if ( videoDecoder != null )
            	{
	            	videoDecoder.stop();
	            	videoDecoder.release();
					videoDecoder = null;
	            	videoInputBuffers = null;
            	}
    		} catch (Exception e) {
				e.printStackTrace();
				videoDecoder = null;
            	videoInputBuffers = null;
			}
            
            try {
            	if ( audioDecoder != null )
                {
    				audioDecoder.stop();
    				audioDecoder.release();
    				audioDecoder = null;
                	audioInputBuffers = null;
                }
    		} catch (Exception e) {
				e.printStackTrace();
				audioDecoder = null;
            	audioInputBuffers = null;
			}
        }
    };
    
    /**
     * Clears the work flag and waits up to 2000 ms for each thread before dropping it. Queued
     * packets and audio are cleared afterwards, so a thread still running after its join timeout
     * could add to them again.
     */
    public void  close()
    {
    	_work = false;
    	if ( _playAudioThread != null ) {
        	try {
            	_playAudioThread.join(2000);
            } catch (InterruptedException e) {
				e.printStackTrace();
			}
            _playAudioThread = null;
    	}
    	if ( _commThread != null ) {
        	try {
            	_commThread.join(2000);
            } catch (InterruptedException e) {
				e.printStackTrace();
			}
            _commThread = null;
    	}
    	if ( _decodeThread != null ) {
        	try {
            	_decodeThread.join(2000);
            } catch (InterruptedException e) {
				e.printStackTrace();
			}
            _decodeThread = null;
    	}
    	_packetList.clear();
    	mAudioData.clear();
    	_renderSurface = null;
    }
    
    /**
     * Always stops any earlier playback first, even when the url is rejected. On success it starts
     * the network, decode and audio threads and returns true.
     */
    public boolean open(String url, Surface renderSurface) 
    {    	
    	close();

        if ( !isTalvaTiaRtspStream(url) )
        	return false;
        
        _streamUrl = url;
        _renderSurface = renderSurface;
    	
    	_work = true;
    	_commThread = new Thread(commTask);
    	_commThread.start();
    	_decodeThread = new Thread(decodeTask);
    	_decodeThread.start();
    	
    	_playAudioThread = new Thread(_playAudioTask);
    	_playAudioThread.start();
    	return true;
    }
    
    /**
     * One decoded PCM chunk with the format it was decoded in. data wraps a byte array, which the
     * audio thread reads through array().
     */
    class AudioData
    {
    	public long presentationTimeUs;
    	public int sampleRate;
    	public int channels;
    	public ByteBuffer data;
    }
    
    /**
     * Bounded to 100 frames; when the list is full the oldest frame is dropped, so audio that is
     * not being played cannot grow without limit.
     */
    class AudioDataArray extends ArrayList<AudioData>
    {
    	static final int MAX_FRAME_NUM = 100;
    	static final long MAX_NEW_DATA_INTERVAL = 2000;
    	/**
    	 * Starts 2000 ms in the past, so isValid is false until the first frame is added.
    	 */
    	long _lastFrameTime = System.currentTimeMillis() - MAX_NEW_DATA_INTERVAL;
    	public synchronized boolean addAudio(AudioData object)
    	{
    		if ( object == null )
    			return false;
    		if ( size() >= MAX_FRAME_NUM )
    			remove(0);
    		add(object);
        	
    		_lastFrameTime = System.currentTimeMillis();
    		return true;
    	}
    	public synchronized boolean isValid()
    	{
    		// True only when a frame was added within the last 2000 ms.
    		return (System.currentTimeMillis() - _lastFrameTime) < MAX_NEW_DATA_INTERVAL;
    	}
    	static final long MAX_PTS_TOLERANCE = 200000;
    	/**
    	 * Removes frames from the head until one is no older than pts minus 200000 microseconds,
    	 * and returns it. For pts 1000000, frames at 700000 and 790000 are discarded and 850000 is
    	 * returned. If every frame is older, it returns the last one removed; it returns null on
    	 * an empty list.
    	 */
    	public synchronized AudioData getAudio(long pts)
    	{
        	AudioData retValue = null;
    		while ( size() > 0 )
    		{
    			retValue = remove(0);
    			if ( retValue.presentationTimeUs >= (pts-MAX_PTS_TOLERANCE) )
    				break;
    		}
    		return retValue;
    	}
    }
    
    private AudioDataArray mAudioData = new AudioDataArray();
    private Thread _playAudioThread;
    /**
     * Wall-clock microseconds minus the pts being played, guarded by the player's monitor.
     */
    long ptsShift = 0;
    private synchronized void setFirstPlayingPts(long firstPts)
    {
    	long currentTime = System.currentTimeMillis()*1000;
    	Log.w(LOG_TAG, String.format("setFirstPlayingPts from %d to %d, diff=%d", (currentTime-ptsShift), firstPts, (currentTime-ptsShift-firstPts)) );
		// For example, a first pts of 0 makes getPlayingPts return the microseconds elapsed since
		// this call.
		ptsShift = currentTime - firstPts;
    }
    private synchronized long getPlayingPts()
    {
    	long currentTime = System.currentTimeMillis()*1000;
		return currentTime - ptsShift;
    }
    /**
     * Audio loop: it builds an AudioTrack from the first queued frame's format, then feeds it
     * frames chosen against the playback clock.
     */
    Runnable _playAudioTask = new Runnable() {
        public void run() {
        	AudioTrack player = null;
        	int channels = 0;
        	int sampleRate = 0;

        	while( _work )
        	{
        		try {
        			AudioData audioData = null;

            		// play audio samples
	            	if ( player == null )
	            	{
	            		// try to create player
	        			synchronized(mAudioData) {
		            		// The first frame is taken without any pts check, and its format sets
		            		// up the track.
		            		if ( mAudioData.size() > 0 )
		            		{
					    		audioData = mAudioData.remove(0);
		            		}
        				}

	            		if ( audioData != null )
	            		{
	            			channels = audioData.channels;
	            			sampleRate = audioData.sampleRate;
	    				    // Any channel count other than 1 is played as stereo.
	    				    int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
	    				    if ( channels == 1 )
	    				    	channelConfig = AudioFormat.CHANNEL_OUT_MONO;
	                        int buffsize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
	            		    //实例化AudioTrack
	            		    player = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, 
	                                    AudioFormat.ENCODING_PCM_16BIT, buffsize, AudioTrack.MODE_STREAM);
	            		    
	            		    //开始播放
	            		    player.play();
	            		    // Starts the playback clock at zero as the first frame is written.
	            		    setFirstPlayingPts(0);
	            			// Writes the whole backing array, which is exactly the frame because
	            			// AudioData.data wraps a freshly copied array.
	            			byte[] temp = audioData.data.array();
	            			player.write(temp, 0, temp.length);
	            		}
	            		else
	            		{
	            			Thread.sleep(10);
	            		}
	            	}
	            	else
	            	{
	        			// Frames more than 200 ms behind the elapsed playback clock are skipped.
	        			audioData = mAudioData.getAudio(getPlayingPts());
	            		if ( audioData != null )
	            		{
	            			// check the channel and sampleRate of decoded audio frame, stop player if not match
	            			if ( channels != audioData.channels ||
	            				 sampleRate != audioData.sampleRate )
	            			{
	            				// On a format change this frame is dropped and the track released;
	            				// the next pass rebuilds the track from the next queued frame and
	            				// restarts the clock.
	            				player.stop();
	            				player.release();
	            				player = null;
	            			}
	            			else
	            			{
	                			byte[] temp = audioData.data.array();
	                			// In stream mode write blocks until the data is queued, which
	                			// paces this loop to the playback rate.
	                			player.write(temp, 0, temp.length);
	            			}
	            		}
	            	}
        		} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        	
        	// The track is released after the work flag clears.
        	if ( player != null )
        		player.release();
        }
    };
}
