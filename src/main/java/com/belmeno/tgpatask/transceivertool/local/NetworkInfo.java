/*
 * Measures network quality to one host: round-trip delay and packet loss, a UDP receive rate, and
 * an HTTP download bandwidth. Each measurement runs on its own thread, started by
 * startDelayDetect, startRateDetect or startBandwidthDetect. That thread resolves _ip to _realIp,
 * then writes its results into instance fields that the getters and generateResult read
 * afterwards. When the static icmpAvailable switch is set, delay and loss come from the native
 * ping in NativeManager; otherwise they come from UDP datagrams to port 40000, and loss uses a
 * sender thread and a receiver thread on one shared socket. The stop methods clear the matching
 * run flag, which the loops check, and interrupt the thread.
 */
package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.cpp.NativeManager;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class NetworkInfo {

    /**
     * Host name or address as given; used in thread names, log lines and both result strings.
     */
    private String _ip = "";
    /**
     * Byte length of the rate request built by udpDetectRate. It must hold the 4 header bytes plus
     * the decimal millisecond timestamp, or the copy throws and the rate run yields -1.
     */
    private int _size = 32;
    /**
     * Number of delay probes, and also the number of datagrams or ping probes used for loss.
     */
    private int _count = 16;
    /**
     * Time window in ms for the rate and bandwidth loops. It is also sent inside the rate request
     * and used as the rate socket's receive timeout.
     */
    private int _duration=500;
    /**
     * Receive timeout in ms for each delay probe and each loss receive; also passed to the native
     * ping.
     */
    private int _sotimeout=200;
    /**
     * Holds one entry per delay probe: the milliseconds measured, -1 for a failed probe, or -10
     * when the ping result contains "-10". Entries are appended and never removed here, so a
     * repeated run adds to the same list and average.
     */
    private ArrayList<Integer> _delayList = new ArrayList<>();
    private Thread _detectNetThread;
    private Thread _detectRateThread;
    private Thread _detectBandwidthThread;
    public boolean _delayDetectMainThreadFlag = false; //本标识在探测主线程被调用，标识探测主流程是否已经执行完毕
    /**
     * Set by SendPkg: false when it starts, and true only when all _count sends were attempted
     * without a stop.
     */
    public boolean _udpDetectLossThreadSendFlag = false;
    /**
     * Set by ReceivePkg: false when it starts, and true when its loop ends by count or deadline.
     */
    public boolean _udpDetectLossThreadRecvFlag = false;
    private String _clientIp = "";
    /**
     * Dotted address resolved from _ip by whichever start method ran last.
     */
    private String _realIp = "";
    /**
     * Loss counters. The UDP path counts each send that returns normally and each received
     * datagram; the ping path sets the send count to _count.
     */
    private long detectSendNum = 0;
    private long detectRecvNum = 0;

    /**
     * Per-second result of udpDetectRate, left at -1 until a run stores one.
     */
    private long _rate = -1; // in Kb
    /**
     * Result of httpDetectRate in Kb per second; -1 when no data was timed.
     */
    private long _bandwidth=-1;


    /**
     * Running byte and millisecond totals updated inside the rate and bandwidth loops, so they
     * hold partial values while a run is active. getAvgBandwidth reads the bandwidth pair.
     */
    private long rateTotalNum=0;
    private long rateTotalTime=0;
    private long bandwidthTotalNum=0;
    private long bandwidthTotalTime=0;

    /**
     * Each start method sets its flag true and each stop method sets it false; the matching loops
     * exit when they see false.
     */
    private boolean delayCanRunable = true;
    private boolean rateCanRunable = true;
    private boolean bandwidthCanRunable=true;

    /**
     * Receive buffer size. A larger datagram is truncated to this length, so udpDetectRate counts
     * at most 1024 bytes per datagram.
     */
    private final int DEFAULTRECEIVEBUFFERSIZE = 1024;
    /**
     * UDP port of the rate server; delay and loss datagrams go to UDPPORT instead.
     */
    private final int RATEPORT=41000;
    private final int UDPPORT = 40000;
    /**
     * ReceivePkg assumes the same 5 ms gap per datagram, through its own constant, when it
     * computes its deadline.
     */
    private final int sendPkgInterval = 5; //发包间隔
    private final int receiveWaitTime = 3000; //接收线程额外等待的时间
    /**
     * Fixed 24-byte payload, sent unchanged in every UDP delay probe, every UDP loss datagram and
     * every native ping.
     */
    private byte[] contentBytes = new byte[]{
            0x09,
            0x00,
            0x09,
            0x00,
            0x0a,
            0x00,
            0x00,
            0x00,
            0x0a,
            0x00,
            0x00,
            0x00,
            0x50,
            0x10,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            0x00,
            (byte) 0x86,
            'G',
            (byte) 0xf3,
            '\023'};

    /**
     * Switches shared by all instances and set outside this class. icmpAvailable chooses native
     * ping over UDP, and lossDetectAvailable decides whether udpDetectDelay measures loss after
     * its delay probes.
     */
    public static boolean icmpAvailable;
    public static boolean lossDetectAvailable;

    public String getIp() {
        return _ip;
    }

    public String getRealIp() {
        return _realIp;
    }

    public String getClientIp() {
        return _clientIp;
    }

    public boolean isFinishDetect() {
        return _delayDetectMainThreadFlag;
    }

    /**
     * Loss ratio is (sent - received) / sent; for example, 16 sent and 12 received gives 0.25. It
     * returns -1 when nothing was sent, which includes runs with loss detection off, or when more
     * datagrams came back than were counted as sent.
     */
    public float getAvgLoss() {

        if (detectSendNum <= 0 || detectSendNum < detectRecvNum) {
            LogUtil.i(ConfigConsts.LOG_TAG, String.format(
                    "[NetworkInfo.getAvgLoss] detectSendNum=%d,detectRecvNum=%d",
                    detectSendNum,detectRecvNum));
            return -1.0f; //特殊返回值
        }else{
            return ((float) (detectSendNum - detectRecvNum )) / detectSendNum;
        }
    }

    /**
     * Averages only the positive entries, so failures (-1, -10) and 0 ms readings are ignored. For
     * example, [20, -1, 30] gives 50 / 2 = 25.0. Returns -1 when no positive entry exists.
     */
    public float getAvgDelay() {
        int sum = 0;
        int count=0;
        for (int e : _delayList) {
            if(0<e) {
                sum += e;
                count++;
            }
        }
        if(sum==0){
            return -1; //特殊返回值
        }else if(count>0){
            return (float) sum / count;
        }else{
            return -1;
        }
    }

    /**
     * Converts bytes to kilobits (×8/1024) and ms to seconds (×1000). For example, 256000 bytes in
     * 500 ms gives 2000 Kb × 1000 / 500 = 4000 Kb/s. This is float math over the totals the loop
     * stored, so it is not truncated like the long returned by httpDetectRate.
     */
    public float getAvgBandwidth() {
        if(bandwidthTotalTime>0) {
            return ((float) (bandwidthTotalNum*8.0f / 1024) * 1000 / bandwidthTotalTime);
        }else{
            LogUtil.i(ConfigConsts.LOG_TAG, String.format(
                    "[NetworkInfo.getAvgBandwidth] bandwidthTotalNum=%d,bandwidthTotalTime=%d",
                    bandwidthTotalNum,bandwidthTotalTime));
            return -1;
        }
    }

    /**
     * Only stores settings; no thread starts until a start method is called.
     */
    public NetworkInfo(String ip, int size, int count, int duration,int sotimeout) {
        _ip = ip;
        _size = size;
        _count = count;
        _duration=duration;
        _sotimeout=sotimeout;
    }

    /**
     * Each call builds and starts a new thread and overwrites _detectRateThread. If name
     * resolution fails, the thread returns before resetting the totals, leaving _rate as it was.
     */
    public void startRateDetect() {

        String detectRateThreadName = String
                .format("transceiverDetectRateThread_%s", _ip);
        rateCanRunable = true;
        _detectRateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _realIp = InetAddress.getByName(_ip).getHostAddress();
                } catch (Exception e) {
                    LogUtil.i(ConfigConsts.LOG_TAG,
                            String.format("[NetworkInfo.startRateDetect] parse ip error:%s",e.toString()));
                    return;
                }
                // The totals are reset only after resolution succeeds, just before the measurement
                // starts.
                rateTotalNum=0;
                rateTotalTime=0;

                LogUtil.i(ConfigConsts.LOG_TAG,
                        String.format("[NetworkInfo.startRateDetect] detect[%s] rateSvr start",_realIp));
                _rate=udpDetectRate(_realIp, _size);
                LogUtil.i(ConfigConsts.LOG_TAG,
                        String.format("[NetworkInfo.startRateDetect] detect[%s] rateSvr end",_realIp));
            }
        }, detectRateThreadName);
        _detectRateThread.start();
    }

    /**
     * The thread resolves the name, clears the finish flag and loss counters, probes, and then
     * sets the flag. If resolution fails, it returns before touching the flag, which keeps its
     * previous value.
     */
    public void startDelayDetect() {
        String detectNetThreadName = String.format("transceiverDetectNetThread_%s", _ip);

        delayCanRunable = true;
        _detectNetThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(ConfigConsts.LOG_TAG,
                        "[NetworkInfo.startDelayDetect] detect speedSvr start");

                try {
                    _realIp = InetAddress.getByName(_ip).getHostAddress();
                } catch (Exception e) {
                    LogUtil.i(ConfigConsts.LOG_TAG,
                            String.format("[NetworkInfo.startDelayDetect] parse ip[%s] error:%s",_ip,e.toString()));
                    return;
                }
                // Cleared before probing so that isFinishDetect and getAvgLoss do not report the
                // previous run's state while this run is in progress.
                _delayDetectMainThreadFlag = false;
                detectSendNum = 0;
                detectRecvNum = 0;
                udpDetectDelay(_realIp, _size);
                // Reached after any normal return of udpDetectDelay, including the early -1 when
                // the run was stopped.
                _delayDetectMainThreadFlag = true;
                LogUtil.i(ConfigConsts.LOG_TAG,
                        "[NetworkInfo.startDelayDetect] detect speedSvr end");
            }

        }, detectNetThreadName);
        _detectNetThread.start();

    }

    /**
     * Follows the same pattern as startRateDetect but measures an HTTP download; the result goes
     * to _bandwidth and to the totals read by getAvgBandwidth.
     */
    public void startBandwidthDetect() {

        String detectBandwidthThreadName = String
                .format("transceiverDetectBandwidthThread_%s", _ip);
        bandwidthCanRunable = true;
        _detectBandwidthThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    _realIp = InetAddress.getByName(_ip).getHostAddress();
                } catch (Exception e) {
                    LogUtil.i(ConfigConsts.LOG_TAG,
                            String.format("[NetworkInfo.startBandwidthDetect] parse ip error:%s",e.toString()));
                    return;
                }
                bandwidthTotalNum=0;
                bandwidthTotalTime=0;
                LogUtil.i(ConfigConsts.LOG_TAG,
                        String.format("[NetworkInfo.startBandwidthDetect] detect[%s] bandwidthSvr start",_realIp));
                _bandwidth=httpDetectRate(_realIp, _size);
                LogUtil.i(ConfigConsts.LOG_TAG,
                        String.format("[NetworkInfo.startBandwidthDetect] detect[%s] bandwidthSvr end",_realIp));
            }
        }, detectBandwidthThreadName);
        _detectBandwidthThread.start();
    }

    /**
     * Clearing the flag is what ends the loop. An interrupt does not wake a blocked DatagramSocket
     * receive, so a stopped rate run ends at its next flag check, after its current receive
     * returns or times out.
     */
    public void stopRateDetect() {
        rateCanRunable = false;
        if (_detectRateThread != null && _detectRateThread.isAlive()) {
            _detectRateThread.interrupt();
            LogUtil.i(ConfigConsts.LOG_TAG,
                    String.format("[NetworkInfo.stopRateDetect] interrupu[%s] rateSvr thread",_realIp));
        }
    }

    /**
     * If the delay thread is sleeping in the loss poll loop, the interrupt throws
     * InterruptedException; it is caught there and udpDetectDelay returns 0. Otherwise the loops
     * see the cleared flag at their next check.
     */
    public void stopDelayDetect() {
        delayCanRunable = false;
        if (_detectNetThread != null && _detectNetThread.isAlive()) {
            _detectNetThread.interrupt();
        }
    }

    /**
     * An interrupt does not end a blocking stream read; the download loop stops at its next flag
     * check after read returns.
     */
    public void stopBandwidthDetect() {
        bandwidthCanRunable = false;
        if (_detectBandwidthThread != null && _detectBandwidthThread.isAlive()) {
            _detectBandwidthThread.interrupt();
            LogUtil.i(ConfigConsts.LOG_TAG,
                    String.format("[NetworkInfo.stopBandwidthDetect] interrupu[%s] bandwidthSvr thread",_realIp));
        }
    }


    //using http get time total and bandwidth
    private long httpDetectRate(String ip, int size){

        int loop_count = 0;
        long start = System.currentTimeMillis();
        long end=start;

        long total_len=0;
        BufferedInputStream is = null;

        try {
            // IP 网址 端口号
            URL url = new URL(String.format("http://%s:42000/testdownload",ip));
            URLConnection uc = url.openConnection();
            is = new BufferedInputStream(uc.getInputStream());
            byte[] buf = new byte[DEFAULTRECEIVEBUFFERSIZE];// 接收缓冲区
            start = System.currentTimeMillis();

            while (bandwidthCanRunable) {
                int len = is.read(buf);
                if (len < 0) {
                    break;
                }
                total_len+=len;

                // end is updated for every chunk, so the final cost runs up to the last chunk
                // read.
                end = System.currentTimeMillis();

                // The chunk that crosses the window is added to total_len, but the break comes
                // before the stored totals. bandwidthTotalNum and bandwidthTotalTime therefore
                // describe only chunks inside the window.
                if ((end - start) > this._duration) {
                    break;
                }
                loop_count++;
                bandwidthTotalNum=total_len;
                bandwidthTotalTime=(end-start);
            }
        } catch (MalformedURLException urlex){
            urlex.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        long end_clock = end;
        long start_clock = start;
        long cost = (end_clock - start_clock);
        LogUtil.i(ConfigConsts.LOG_TAG, String.format(
                "[NetworkInfo.httpDetectRate]%s count=%d(循环次数),cost=%d(ms), total=%d(byte)",
                this._realIp, loop_count, cost,total_len));
        // Returns integer Kb/s, truncated at each division. For example, 256000 bytes in 500 ms
        // gives (2048000 / 1024) × 1000 / 500 = 4000. A cost of 0 means no chunk was timed, which
        // gives -1.
        if (cost > 0) {
            return ((total_len*8) / 1024) * 1000 / cost;
        }else{
            return -1;
        }
    }

    /**
     * Sends one request datagram to RATEPORT, then counts the bytes of each reply. Counting stops
     * when _duration ms pass, the stop flag clears, or a receive times out (the timeout is also
     * _duration). In the request, bytes 0-1 hold size and bytes 2-3 hold duration as big-endian
     * shorts; the current time in ms follows as decimal text from byte 4, and the rest stays zero.
     * Any exception ends the loop, and the rate is computed from whatever was counted.
     */
    private long udpDetectRate(String ip, int size) {

        DatagramSocket udpSocket = null;
        int loop_count = 0;
        long start = System.currentTimeMillis();
        long end = start;
        long total_len = 0;
        try {
            udpSocket = new DatagramSocket();
            udpSocket.setSoTimeout(this._duration);
            InetSocketAddress ip_svr = new InetSocketAddress(ip,
                    RATEPORT);
            byte[] response = new byte[size];


            byte[] receiveBuffer = new byte[DEFAULTRECEIVEBUFFERSIZE];

            // Only the low 16 bits of size reach the wire; for example, 500 is sent as 0x01, 0xF4.
            byte[] shortbyte = shortToBytesBig((short) size);
            response[0]=shortbyte[0];
            response[1]=shortbyte[1];

            //duration
            shortbyte = shortToBytesBig((short) this._duration);
            response[2]=shortbyte[0];
            response[3]=shortbyte[1];

            //time
            long now = System.currentTimeMillis();
            String nowstr = String.valueOf(now);
            byte[] nowBytes = nowstr.getBytes();
            System.arraycopy(nowBytes,0,response,0+4,nowBytes.length);


            DatagramPacket outPacket = new DatagramPacket(response,
                    response.length);

            // Connecting makes the socket accept datagrams only from the rate server, so other
            // traffic is not counted.
            if(!udpSocket.isConnected()) {
                udpSocket.connect(ip_svr);
            }
            udpSocket.send(outPacket);

            //start for while receive
            start=System.currentTimeMillis();
            end = start;

            while(rateCanRunable){
                DatagramPacket inPacket = new DatagramPacket(receiveBuffer,receiveBuffer.length);
                udpSocket.receive(inPacket);
                end = System.currentTimeMillis();

                // Each datagram's length is counted before the window check, so the last datagram
                // enters total_len but not the stored rateTotalNum.
                total_len+=inPacket.getLength();

                if ((end - start) > this._duration) {
                    break;
                }

                loop_count++;

                rateTotalNum=total_len;
                rateTotalTime=(end-start);

            }

        } catch (Exception e) {
            LogUtil.e(ConfigConsts.LOG_TAG, String.format(
                    "[NetworkInfo.udpDetectRate]ip=%s %s", ip, e.toString()));
        }finally{

            try{
                if(udpSocket!=null){
                    udpSocket.close();
                }
            }catch (Exception e){
                LogUtil.e(ConfigConsts.LOG_TAG, String.format(
                        "[NetworkInfo.udpDetectRate]ip=%s %s", ip, e.toString()));
            }
        }

        long end_clock = end;
        long start_clock = start;
        long cost = (end_clock - start_clock);
        LogUtil.i(ConfigConsts.LOG_TAG,
                String.format("[NetworkInfo.udpDetectRate]%s count=%d cost=%d total=%d", _realIp,
                loop_count, cost,total_len));
        // Uses the same Kb/s formula as httpDetectRate. For example, 102400 bytes in 400 ms gives
        // 819200 / 1024 = 800, and 800 × 1000 / 400 = 2000. If the first receive times out, end
        // still equals start and -1 is returned.
        if (cost > 0) {
            return ((total_len*8) / 1024) * 1000 / cost;
        } else {
            return -1;
        }
    }

    // 高 位 在 前 ， 低 位 在 后
    private static byte[] shortToBytesBig(short value){
        // Splits a 16-bit value big-endian; for example, 500 (0x01F4) gives {0x01, 0xF4}.
        byte[] src = new byte[2];
        src[0] = (byte)((value >> 8) & 0xFF);
        src[1] = (byte)(value & 0xFF);
        return src;
    }

    /**
     * Runs _count delay probes, each appending one entry to _delayList, and then a loss pass when
     * lossDetectAvailable is set. The probe loop checks the stop flag before each probe and
     * returns -1 when it is cleared; otherwise the method returns 0, a value startDelayDetect does
     * not read.
     */
    private long udpDetectDelay(String ip, int size) {

        long total = 0;
        long startTime = 0L;

        DatagramSocket udpSocket = null;
        // Refers to the same array as contentBytes, not a copy.
        byte[] contentBytesBackup = contentBytes;
        DatagramPacket sendPacket = new DatagramPacket(contentBytesBackup,
                contentBytesBackup.length);
        InetSocketAddress ip_svr = new InetSocketAddress(ip,
                this.UDPPORT);

        // One receive packet is reused for all UDP probes, since only the arrival time matters,
        // not the content.
        byte[] bufBytes = new byte[DEFAULTRECEIVEBUFFERSIZE];
        DatagramPacket receivePacket = new DatagramPacket(bufBytes,
                bufBytes.length);

        for(int i=0;i<_count;i++){

            try{

                if (!delayCanRunable) {
                    LogUtil.e(ConfigConsts.LOG_TAG,
                            String.format("[NetworkInfo.udpDetectDelay]ip=%s delayCanRunable is false",
                                    ip));
                    return -1;
                }
                // Counts probes attempted; the loss pass runs only when at least one probe was
                // attempted, that is, when _count > 0.
                total++;
                if(icmpAvailable){
                    //use icmp detect delay
                    String deteResult=  NativeManager.getInstance().ping(ip,contentBytesBackup,1,5,_sotimeout);
                    // Keeps the whole milliseconds of a result such as "12.5;": removing ';' gives
                    // "12.5", splitting on '.' gives "12", and 12 is recorded.
                    if(deteResult!=null && deteResult.contains(";") && deteResult.contains(".")) {
                        int used = Integer.parseInt(deteResult.replaceAll(";","").split("\\.")[0]);
                        _delayList.add(used);
                    }else if(deteResult!=null && deteResult.contains("-10")){
                        _delayList.add(-10);
                    }else{
                        _delayList.add(-1);
                    }
                }else{
                    //use udp detect delay
                    udpSocket = new DatagramSocket();
                    // A fresh socket is used for each probe and closed in finally. A reply that
                    // arrives after one probe's timeout therefore cannot be read by the next
                    // probe's socket and timed as its reply.
                    udpSocket.setSoTimeout(_sotimeout);
                    if(!udpSocket.isConnected()) {
                        udpSocket.connect(ip_svr);
                    }
                    udpSocket.send(sendPacket);

                    //start to detect delay
                    startTime = System.currentTimeMillis();
                    // Blocks for up to _sotimeout; a timeout throws, and the catch records -1 for
                    // this probe.
                    udpSocket.receive(receivePacket);

                    _delayList.add((int) (System.currentTimeMillis() - startTime));
                }
            } catch (Exception e) {
                // Any failure in this probe, including a ping result that does not parse, records
                // -1, and the loop moves on.
                _delayList.add(-1);
                LogUtil.e(ConfigConsts.LOG_TAG,String.format("[NetworkInfo.udpDetectDelay]ip=%s %s",ip, e.toString()));
            } finally {
                if (udpSocket != null) {
                    udpSocket.close();
                    udpSocket = null;
                }
            }
        }

        if(total>0 && lossDetectAvailable) {
            if (icmpAvailable) {
                //use icmp detect loss
                String deteResult=  NativeManager.getInstance().ping(ip,contentBytesBackup,_count,5,_sotimeout);
                // In the ping path the send count is fixed to _count rather than counted.
                detectSendNum = _count;
                // Reads the result as values each ending in ';', where any value of 0 or more
                // counts as a reply. For example, "10.0;-1;12.0;" with _count 3 loses its last
                // ';', splits into three values and counts 2 received, so getAvgLoss gives 1/3.
                if(deteResult!=null && deteResult.contains(";") && deteResult.contains(".")) {
                    deteResult=deteResult.substring(0,deteResult.length()-1);
                    String[] split = deteResult.split(";");
                    for(int j=0;j<split.length;j++){
                        float f = Float.parseFloat(split[j]);
                        if(f>=0){
                            detectRecvNum++;
                        }
                    }
                }else if(deteResult!=null && deteResult.contains("-10")){
                    LogUtil.e(ConfigConsts.LOG_TAG,"[NetworkInfo.udpDetectDelay]detect loss by icmp error so return -10");
                }else{
                    LogUtil.e(ConfigConsts.LOG_TAG,"[NetworkInfo.udpDetectDelay]detect loss by icmp unknow error, detetc result:" + deteResult);
                }

            }else {
                try {
                    //use UDP detect loss
                    //新起线程发包、收包统计丢包数，主线程轮询等待接收线程结束
                    udpSocket = new DatagramSocket();
                    // The sender and receiver share this one connected socket; ReceivePkg closes
                    // it when its loop ends.
                    udpSocket.setSoTimeout(_sotimeout);
                    if(!udpSocket.isConnected()) {
                        udpSocket.connect(ip_svr);
                    }
                    SendPkg sendPkg = new SendPkg();
                    sendPkg.setUdpSocket(udpSocket);
                    Thread sendPkgThread = new Thread(sendPkg);
                    sendPkgThread.start();

                    ReceivePkg receivePkg = new ReceivePkg();
                    receivePkg.setUdpSocket(udpSocket);
                    Thread receivePkgThread = new Thread(receivePkg);
                    receivePkgThread.start();


                        // Polls 100 ms apart until ReceivePkg's deadline (_count*5 ms plus
                        // receiveWaitTime) and one receive timeout have passed, so 33 polls for
                        // _count 16 with a 200 ms timeout.
                        for (int i = 0; i < (_count * sendPkgInterval + receiveWaitTime + _sotimeout) / 100 + 1; i++) { //每次间隔100ms
                            if (!delayCanRunable) {
                                LogUtil.e(ConfigConsts.LOG_TAG,
                                        String.format("[NetworkInfo.udpDetectDelay]ip=%s delayCanRunable is false",
                                                ip));
                                return -1;
                            }

                            // Returns as soon as the receiver reports done. If the polls run out
                            // first, the method reaches the final return 0 without waiting
                            // further.
                            if (receivePkg.getTaskStatus()) {
                                LogUtil.i(ConfigConsts.LOG_TAG,
                                        String.format("[NetworkInfo.udpDetectDelay]ip=%s receive pkg task has done",
                                                ip));
                                return 0;
                            }

                            // An interrupt from stopDelayDetect during this sleep throws, and the
                            // catch below returns 0.
                            Thread.sleep(100);
                        }

                } catch (Exception e) {
                    LogUtil.e(ConfigConsts.LOG_TAG, String.format(
                            "[NetworkInfo.udpDetectDelay]ip=%s %s", ip, e.toString()));

                    return 0;
                }
            }
        }

        return 0;
    }

    /**
     * Sends the fixed payload _count times, 5 ms apart, and adds one to detectSendNum for each
     * send that returns normally. A failed send is logged and not counted. The stop flag is
     * checked before each send; when it is cleared, run returns without setting the send-done
     * flag.
     */
    private class SendPkg implements  Runnable{

        private DatagramSocket udpSocket;

        void setUdpSocket(DatagramSocket udpSocket){
            this.udpSocket = udpSocket;
        }

        @Override
        public void run() {
            _udpDetectLossThreadSendFlag = false;
            DatagramPacket sendPacket = new DatagramPacket(contentBytes, contentBytes.length);
            int attempt = 0;
            for (attempt = 0; attempt < _count; attempt++) {
                if (!delayCanRunable) { //避免子线程往空探测器发包
                    LogUtil.i(ConfigConsts.LOG_TAG,
                            String.format("[NetworkInfo.SendPkg] interrupt[%s] delaySvr thread, stop send pkg,has send %d[%d] pkgs",
                            _ip,attempt,_count));
                    return;
                }
                try {
                    udpSocket.send(sendPacket);
                    detectSendNum++;
                    Thread.sleep(sendPkgInterval);
                } catch (Exception e) {
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format(
                            "[%s]send pkg fail:%s", _ip, e.toString()));
                }
            }

            LogUtil.i(ConfigConsts.LOG_TAG,
                    String.format("[NetworkInfo.SendPkg] nomal done [%s] delaySvr thread, done send pkg,has send %d[%d] pkgs",
                             _ip,attempt,_count));
            _udpDetectLossThreadSendFlag = true;
        }
    }

    /**
     * Counts datagrams arriving on the shared socket until detectRecvNum reaches _count or a
     * deadline passes. The deadline is start + _count × 5 ms + receiveWaitTime; for example, 16 ×
     * 5 + 3000 gives 3080 ms after start. Each receive blocks for at most _sotimeout, so the loop
     * can run past the deadline by one timeout, which the main thread's poll count also allows
     * for.
     */
    private class ReceivePkg implements Runnable{
        private DatagramSocket udpSocket;
        /**
         * Polled by the main delay thread through getTaskStatus, and set true on each way out of
         * run: by count, by deadline, or by stop.
         */
        private boolean delaytaskDone = false;

        void setUdpSocket(DatagramSocket udpSocket){
            this.udpSocket = udpSocket;
        }

        boolean getTaskStatus() {
            return delaytaskDone;
        }

        @Override
        public void run() {
            _udpDetectLossThreadRecvFlag = false;
            byte[] bufByte = new byte[DEFAULTRECEIVEBUFFERSIZE];
            DatagramPacket inPacket = new DatagramPacket(bufByte, bufByte.length);
            long begin = System.currentTimeMillis();
            long pkgsepnum = 5;
            long dur = _count * pkgsepnum + begin + receiveWaitTime;  //接收截止时间，避免丢包时无法结束
            long end = System.currentTimeMillis();
            int receiveNum = 0;
            while (end < dur) {
                // Stops once as many datagrams have arrived as were meant to be sent; no further
                // receive is attempted.
                if (detectRecvNum >= _count) {
                    break;
                }
                receiveNum++;

                if (!delayCanRunable) {
                    LogUtil.i(ConfigConsts.LOG_TAG,
                            String.format("[NetworkInfo.ReceivePkg] interrupt[%s] delaySvr thread, stop receive pkg,loop %d times,has receive %d[%d] pkgs",
                            _ip,receiveNum,detectRecvNum,_count));

                    delaytaskDone = true; //外部线程停止，导致接收数据报文线程退出循环
                    return;
                }
                try {
                    udpSocket.receive(inPacket);
                    // A receive that returns, rather than timing out, counts as one reply; the
                    // connected socket only accepts datagrams from the delay server.
                    detectRecvNum++;
                } catch (Exception e) {
                    LogUtil.i(ConfigConsts.LOG_TAG, String.format(
                            "at the [%d] time, receive ERROR:%s", receiveNum, e.toString()));
                }

                end = System.currentTimeMillis();
            }

            try{
                if(udpSocket!=null){
                    udpSocket.close();
                }
            }catch (Exception e){
                LogUtil.e(ConfigConsts.LOG_TAG, String.format(
                        "[NetworkInfo.udpDetectDelay]ip=%s %s", _ip, e.toString()));
            }

            delaytaskDone = true;
            _udpDetectLossThreadRecvFlag = true;
        }
    }

    /**
     * Returns a space-separated summary: host, resolved address, average delay to 2 decimals and
     * loss ratio to 4 decimals, for example "... 25.00 0.2500". Failures show as -1.00 and
     * -1.0000, and the default locale decides the decimal separator.
     */
    public String generateResult() {

        return String.format("%s %s %.2f %.4f", _ip, _realIp,
                getAvgDelay(), getAvgLoss());
    }

    /**
     * Lists every recorded delay in ArrayList form, such as "[20, -1, 30]", including failed
     * entries, followed by ';'.
     */
    public String generateDetail() {
        return String.format("%s %s %s %s;", _ip, _realIp, _clientIp, _delayList);
    }

}
