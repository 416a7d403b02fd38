/*
 * Collects error messages produced while reading a macro, together with the raw lines read so far.
 * Only the first ten messages are kept, and getLog reports how many more were dropped. A path
 * given at construction is shown as a header above the log. addRawTextLine advances the line
 * counter, which parsing errors quote.
 */
package com.raldefen.apps.usbremote.utils;

public class ParsingLog {

    private static final int MAX_LOG_LINES = 10;

    private int mMaxLineCnt;

    private String mLog;
    private String mRawText; //all lines passed to addRawTextLine, each followed by a newline

    private int mLogLineCnt;
    private int mFileLineCnt;

    private String mPath;
    private long mId;

    public ParsingLog(String path) { //file path
        this();
        mPath = path;
    }

    public ParsingLog(long id) { //local macro ID
        this();
        mId = id;
    }

    private ParsingLog() {
        mMaxLineCnt = MAX_LOG_LINES;
        mLog = null;
        mRawText = "";
        mLogLineCnt = 0;
        mFileLineCnt = 0;
    }

    /**
     * Every call is counted, even ones past the limit, so getLog can report the overflow. With
     * atLineNumber, the number is how many raw lines have been added so far, so it matches the
     * current line when that line was added first. The text is appended with no space before
     * "(line".
     */
    public void addToLog(String line, boolean atLineNumber) {
        mLogLineCnt++;
        if (mLogLineCnt <= mMaxLineCnt) {
            if (atLineNumber) {
                line += "(line " + mFileLineCnt + ")";
            }
            if (mLog == null) {
                mLog = line;
            } else {
                mLog += "\n" + line;
            }
        }
    }

    public void addRawTextLine(String rawLine) {
        mRawText += rawLine;
        mRawText += "\n";
        mFileLineCnt++;
    }

    public void addIOError() {
        addToLog("I/O Error", false);
    }

    public void addDoesNotExistError() {
        addToLog("File does not exist", false);
    }

    public void addParsingError(String rawLine) {
        addToLog("Error parsing line: " + rawLine, true);
    }

    /**
     * Returns null when nothing was logged. For example, 13 messages give the first ten followed
     * by "3 more...".
     */
    public String getLog() {
        String result = null;
        if (mLog != null) {
            if (mPath != null) {
                result = "File: " + mPath + "\n\n" + mLog;
            } else {
                result = mLog;
            }
            if (mLogLineCnt > mMaxLineCnt) {
                result += "\n" + (mLogLineCnt - mMaxLineCnt) + " more...";
            }
        }
        return result;
    }

    public String getRawText() {
        return mRawText;
    }

}
