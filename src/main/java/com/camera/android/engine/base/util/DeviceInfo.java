/*
 * Static probes of the running device: API level, Build.MODEL prefix matches, CPU core count, cpu0
 * maximum frequency and total memory read from kernel files, process architecture and free
 * storage. updatePerformanceLevel must run before getPerformanceLevel, because it computes the
 * cached score. It builds that score from the pixel count it is given plus the core and memory
 * levels. isLowEndDevice ORs six model checks and feeds EngineSettings.useFastPath. An IOException
 * while reading a kernel file is logged and yields 0.
 */
package com.camera.android.engine.base.util;

import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DeviceInfo {
    /**
     * Cached score from 1 to 3; it stays 0 until updatePerformanceLevel runs.
     */
    private static int performanceLevel = 0;

    private static Boolean cachedFlag = null;

    private static int pixelCount = 0;

    private static Boolean is64BitCache = null;

    /**
     * Takes the weakest of the three levels, then lifts a 2 to 3 when cpu0's maximum frequency
     * exceeds 2000000, which is 2 GHz in the kHz units of cpufreq. Example: 3000 pixels give 2,
     * eight cores give 3 and 1800000 memory gives 2, so the minimum is 2, and a frequency of
     * 2400000 raises it to 3.
     */
    public static void updatePerformanceLevel(int pixels){
        pixelCount = pixels;
        performanceLevel = Math.min(Math.min(getResolutionLevel(),
                getCoreCountLevel()),
                getMemoryLevel());
        if(performanceLevel == 2 &&
                getCpuMaxFreq() > 2000000){
            performanceLevel = 3;
        }
    }

    public static int getPerformanceLevel(){
        return performanceLevel;
    }

    /**
     * Below 2048 gives 1, below 4096 gives 2, otherwise 3; 2048 itself is level 2.
     */
    private static int getResolutionLevel() {
        if(2048 > pixelCount){
            return 1;
        }else if(4096 > pixelCount){
            return 2;
        }else{
            return 3;
        }
    }

    public static int getCoreCountLevel() {
        int cnt = Runtime.getRuntime().availableProcessors();
        if(1 < cnt){
            if(4 > cnt){
                return 2;
            }else{
                return 3;
            }
        }else{
            return 1;
        }
    }

    /**
     * Thresholds are in the kB units of /proc/meminfo: under 1500000 gives 1 and under 2000000
     * gives 2. A failed read returns 0 and so gives 1.
     */
    private static int getMemoryLevel(){
        long mem = getTotalMemory();
        if(1500000 > mem){
            return 1;
        }else if(2000000 > mem){
            return 2;
        }else{
            return 3;
        }
    }

    /**
     * Reads the first line of cpu0's sysfs maximum-frequency file and keeps only its digit
     * characters before parsing. If no digits were collected or the read threw IOException,
     * parsing fails and 0 is returned.
     */
    public static long getCpuMaxFreq(){
        RandomAccessFile rfile;
        String maxfreq = "";

        try {
            rfile = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            String line = rfile.readLine();
            rfile.close();
            for (int i = 0; i < line.length(); ++i) {
                char c = line.charAt(i);
                if (('0' <= c && c <= '9')) {
                    maxfreq += c;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();

        }

        long reval = 0;
        try{
            reval = Long.parseLong(maxfreq);
        }catch(Exception e){

        }
        return reval;
    }

    /**
     * Applies the same digit filtering as getCpuMaxFreq to the first line of /proc/meminfo, the
     * MemTotal line, so the result is total memory in kB; the unit text has no digits and is
     * dropped.
     */
    public static long getTotalMemory(){
        RandomAccessFile rfile;
        String maxfreq = "";

        try {
            rfile = new RandomAccessFile("/proc/meminfo", "r");
            String line = rfile.readLine();
            rfile.close();
            for (int i = 0; i < line.length(); ++i) {
                char c = line.charAt(i);
                if (('0' <= c && c <= '9')) {
                    maxfreq += c;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();

        }

        long reval = 0;
        try{
            reval = Long.parseLong(maxfreq);
        }catch(Exception e){

        }
        return reval;
    }

    public static boolean isLgModelA(){
        return Build.MODEL.matches("(?i)(LG-E973|LG-E975|LG-E977|LG-E971|LG-E970|LG-LS970|L-01E|LG-F180|LG-F180S|LG-F180K|LG-F180L).*");
    }

    public static boolean isLgModelB(){
        return Build.MODEL.matches("(?i)(LG-F240S|LG-F240K|LG-F240L|LG-F220K|L-04E|LG_E985T|LG-E980|LG-E988|LG-E975).*");
    }

    public static boolean isLgF310(){
        return Build.MODEL.matches("(?i)(LG-F310L).*");
    }

    public static boolean isImModelA870(){
        return Build.MODEL.matches("(?i)(IM-A870S|IM-A870K|IM-A870L).*");
    }

    public static boolean isImModelA850(){
        return Build.MODEL.matches("(?i)(IM-A850S|IM-A850K|IM-A850L).*");
    }

    public static boolean isImModelA860(){
        return Build.MODEL.matches("(?i)(IM-A860S|IM-A860K|IM-A860L).*");
    }

    public static boolean isNexus(){
        return Build.MODEL.matches("(?i)(Nexus).*");
    }

    /**
     * True when the model matches any of the six prefix groups; isNexus and isSamsungLowEnd are
     * not part of it.
     */
    public static boolean isLowEndDevice(){
        return isLgModelA() || isLgModelB() || isLgF310() || isImModelA870() || isImModelA860()|| isImModelA850();
    }

    /**
     * The recording time is counted on the video frames; the audio thread follows them.
     */
    public static boolean useAudioClock(){
        return false;
    }

    public static boolean isNexusDevice(){
        return isNexus();
    }

    public static boolean hasJellyBeanMr2() {
        return Build.VERSION.SDK_INT >= 18;
    }

    public static boolean canUseApi18() {
        return hasApi18Support();
    }


    public static boolean hasBuildApi18(){
    	return Build.VERSION.SDK_INT >= 18;
    }

    public static boolean hasApi18Support(){
        return Build.VERSION.SDK_INT >= 18;
    }

    public static int getSdkVersion(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * Computed once from the os.arch system property; later calls return the cached boxed value.
     */
    public static boolean is64BitArch(){
        if(is64BitCache == null){
            is64BitCache = System.getProperty("os.arch").contains("64");
        }
        return is64BitCache;
    }

    public static float getFreeSpaceMb(File path) {
        StatFs stat;
        float mb;
        // The long-returning StatFs getters exist only from API 18; older levels use the int
        // getters, whose values are widened to long before multiplying.
        if (DeviceInfo.getSdkVersion() >= 18) {
            stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            mb = (float)(availableBlocks * blockSize) / (1024 * 1024);
        } else {
            stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            mb = (float)(availableBlocks * blockSize) / (1024 * 1024);
        }
        return mb;
    }

    public static boolean isSamsungLowEnd() {
        return Build.MODEL.matches("(?i)(SM-G850S|SM-G850K|SM-G850L|SM-G850A|SM-G8508S|SM-J500M|SM-J500F|SM-J510MN).*");
    }
}
