package in.delight.sonicvision.loggers;

import android.content.Context;
import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.html.HTMLLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.StatusPrinter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import timber.log.Timber;

public class FileLoggingTree extends Timber.DebugTree {
    private Context mContext;

    private static final String LOG_PREFIX = "log";

    private static Logger mLogger = LoggerFactory.getLogger(FileLoggingTree.class);

    public FileLoggingTree(Context context) {
        this.mContext = context;

        configureLogger(context.getFilesDir() + "/logs");
    }

    /**
     * @param logDirectory directory inside {@link Context#getFilesDir()}
     *                     where the log files are written
     */
    private void configureLogger(String logDirectory) {
        // reset the default context (which may already have been initialized)
        // since we want to reconfigure it
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        lc.reset();

        // setup FileAppender
        RollingFileAppender<ILoggingEvent> fileAppender = new RollingFileAppender<>();
        fileAppender.setContext(lc);
        fileAppender.setAppend(true);
        fileAppender.setFile(logDirectory + "/" + LOG_PREFIX + "-latest.html");

        // setup the size and time based rolling policy which will make sure that
        // logs of each day are stored separately
        SizeAndTimeBasedFNATP<ILoggingEvent> sizeAndTimePolicy = new SizeAndTimeBasedFNATP<>();
        sizeAndTimePolicy.setContext(lc);
        sizeAndTimePolicy.setMaxFileSize(FileSize.valueOf("1MB"));
        // configure the main rolling policy to keep log files for 5 days
        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
        rollingPolicy.setContext(lc);
        rollingPolicy.setFileNamePattern(logDirectory + "/" + LOG_PREFIX + ".%d{yyyy-MM-dd}.%i.html");
        rollingPolicy.setMaxHistory(5);
        rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(sizeAndTimePolicy);
        rollingPolicy.setParent(fileAppender);
        rollingPolicy.start();

        // setup layout
        HTMLLayout layout = new HTMLLayout();
        layout.setContext(lc);
        layout.setPattern("%d{h:mm:ss:SSS a}%level%thread%msg");
        layout.start();

        // setup LayoutWrappingEncoder
        LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<>();
        encoder.setContext(lc);
        encoder.setLayout(layout);
        encoder.start();

        fileAppender.setRollingPolicy(rollingPolicy);
        fileAppender.setEncoder(encoder);
        fileAppender.start();

        // add the newly created appenders to the root logger;
        // qualify Logger to disambiguate from org.slf4j.Logger
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.DEBUG);
        root.addAppender(fileAppender);

        // print any status messages (warnings, etc) encountered in logback config
        StatusPrinter.print(lc);
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (priority == Log.VERBOSE) {
            return;
        }

        message = tag + ": " + message;

        switch (priority) {
            case Log.INFO:
                mLogger.info(message);
                break;

            case Log.DEBUG:
                mLogger.debug(message);
                break;

            case Log.WARN:
                mLogger.warn(message);
                break;

            case Log.ERROR:
                mLogger.error(message);
                break;
        }
    }
}
