/*
 * Stand-in for the app's native p7zip bridge (libp7zip-jni). It implements the native methods
 * that com.seldarex.unarchiver.P7Zip calls, and no others, by running Debian's 7z (package
 * p7zip-full) with 7-Zip's own command line, and reports back through the callbacks that P7Zip
 * and ProgressDialog2 already have.
 *
 * 7z runs in a session of its own with no terminal, so it asks for passwords and overwrite
 * answers on its standard input, which is a pipe from here.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

#define TICK_MS 200
#define LINE_MAX_LEN 4096
#define MAX_ERRORS 256

#define STATUS_RUNNING 0
#define STATUS_PAUSED 1
#define STATUS_CANCELLED 2

/* update methods of P7Zip, in its UPDATE_OPTION_* order */
static const char *COMMANDS[] = { "a", "u", "d", "x", "x" };

/* overwrite answers of ProgressDialog2.existsCallback, 1 to 6 */
static const char *EXISTS_ANSWERS[] = { "y", "n", "a", "s", "u", "q" };

typedef struct Run {
    JNIEnv *env;
    jobject callback;       /* the ProgressDialog2, or the P7Zip while listing */
    int execute;            /* 1 for nativeExecute, 0 for listing */
    pid_t pid;
    int in;                 /* 7z's standard input */
    int out;                /* 7z's standard and error output */
    char segment[LINE_MAX_LEN];
    size_t segmentLen;
    int percent;
    char fileName[LINE_MAX_LEN];
    int fileNameChanged;
    int replacePathNext;    /* the next "Path:" line names the file that exists */
    char existingFile[LINE_MAX_LEN];
    char lastLine[LINE_MAX_LEN];
    char *errors[MAX_ERRORS];
    int errorCount;
    int errorNeedsNextLine; /* an "ERROR:" line with nothing after it takes the next line */
    void (*onLine)(struct Run *run, const char *line);
    void *listing;
} Run;

static long nowMillis(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000L + tv.tv_usec / 1000;
}

static void clearException(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static int startProcess(Run *run, char **argv)
{
    int in[2], out[2];
    if (pipe2(in, O_CLOEXEC) != 0) {
        return -1;
    }
    if (pipe2(out, O_CLOEXEC) != 0) {
        close(in[0]);
        close(in[1]);
        return -1;
    }
    pid_t pid = fork();
    if (pid == 0) {
        setsid();
        dup2(in[0], 0);
        dup2(out[1], 1);
        dup2(out[1], 2);
        execvp(argv[0], argv);
        _exit(127);
    }
    close(in[0]);
    close(out[1]);
    if (pid < 0) {
        close(in[1]);
        close(out[0]);
        return -1;
    }
    run->pid = pid;
    run->in = in[1];
    run->out = out[0];
    return 0;
}

static void answer(Run *run, const char *text)
{
    if (text != NULL && write(run->in, text, strlen(text)) < 0) {
        return;
    }
    if (write(run->in, "\n", 1) < 0) {
        return;
    }
}

static void addError(Run *run, const char *line)
{
    if (run->errorCount < MAX_ERRORS) {
        run->errors[run->errorCount++] = strdup(line);
    }
}

/* An error or warning line of 7z, or the line that completes an "ERROR:" standing alone. */
static void collectErrors(Run *run, const char *line)
{
    if (run->errorNeedsNextLine && run->errorCount > 0) {
        char *last = run->errors[run->errorCount - 1];
        char *joined = malloc(strlen(last) + strlen(line) + 2);
        sprintf(joined, "%s %s", last, line);
        free(last);
        run->errors[run->errorCount - 1] = joined;
        run->errorNeedsNextLine = 0;
        return;
    }
    if (strcmp(line, "ERRORS:") == 0 || strcmp(line, "WARNINGS:") == 0) {
        return;
    }
    if (strstr(line, "ERROR") != NULL || strstr(line, "WARNING") != NULL || strstr(line, "Error:") != NULL) {
        addError(run, line);
        run->errorNeedsNextLine = line[strlen(line) - 1] == ':';
    }
}

/* A progress segment such as " 42% 3 + docs/a.txt" or "100% 1 - a.txt". */
static int parseProgress(Run *run, const char *segment)
{
    const char *p = segment;
    while (*p == ' ') {
        p++;
    }
    if (*p < '0' || *p > '9') {
        return 0;
    }
    int percent = 0;
    while (*p >= '0' && *p <= '9') {
        percent = percent * 10 + (*p++ - '0');
    }
    if (*p != '%') {
        return 0;
    }
    run->percent = percent > 100 ? 100 : percent;
    p++;
    while (*p == ' ' || (*p >= '0' && *p <= '9')) {
        p++;
    }
    /* one letter or sign for what 7z does, then the name */
    if (*p != '\0' && p[1] == ' ' && p[2] != '\0' && strcmp(run->fileName, p + 2) != 0) {
        snprintf(run->fileName, sizeof(run->fileName), "%s", p + 2);
        run->fileNameChanged = 1;
    }
    return 1;
}

static void processLine(Run *run, const char *line)
{
    if (run->execute && parseProgress(run, line)) {
        return;
    }
    const char *p = line;
    while (*p == ' ') {
        p++;
    }
    if (strncmp(p, "Would you like to replace the existing file", 43) == 0) {
        run->replacePathNext = 1;
    } else if (run->replacePathNext && strncmp(p, "Path:", 5) == 0) {
        p += 5;
        while (*p == ' ') {
            p++;
        }
        snprintf(run->existingFile, sizeof(run->existingFile), "%s", p);
        run->replacePathNext = 0;
    }
    snprintf(run->lastLine, sizeof(run->lastLine), "%s", p);
    collectErrors(run, p);
    if (run->onLine != NULL) {
        run->onLine(run, line);
    }
}

static void endSegment(Run *run)
{
    run->segment[run->segmentLen] = '\0';
    size_t len = run->segmentLen;
    while (len > 0 && run->segment[len - 1] == ' ') {
        run->segment[--len] = '\0';
    }
    if (len > 0) {
        processLine(run, run->segment);
    }
    run->segmentLen = 0;
}

static char *callPassword(Run *run)
{
    JNIEnv *env = run->env;
    jclass cls = (*env)->GetObjectClass(env, run->callback);
    jmethodID mid = (*env)->GetMethodID(env, cls, "getPassword", "()Ljava/lang/String;");
    jstring pass = (jstring) (*env)->CallObjectMethod(env, run->callback, mid);
    clearException(env);
    (*env)->DeleteLocalRef(env, cls);
    if (pass == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, pass, NULL);
    char *ret = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, pass, chars);
    (*env)->DeleteLocalRef(env, pass);
    return ret;
}

static int callExists(Run *run)
{
    JNIEnv *env = run->env;
    jclass cls = (*env)->GetObjectClass(env, run->callback);
    jmethodID mid = (*env)->GetMethodID(env, cls, "existsCallback", "(Ljava/lang/String;)I");
    jstring name = (*env)->NewStringUTF(env, run->existingFile);
    jint choice = (*env)->CallIntMethod(env, run->callback, mid, name);
    clearException(env);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, cls);
    return choice;
}

static int callStatus(Run *run)
{
    JNIEnv *env = run->env;
    jclass cls = (*env)->GetObjectClass(env, run->callback);
    jmethodID mid = (*env)->GetMethodID(env, cls, "updateStatusInfo", "(ILjava/lang/String;)I");
    jstring name = run->fileName[0] != '\0' ? (*env)->NewStringUTF(env, run->fileName) : NULL;
    jint status = (*env)->CallIntMethod(env, run->callback, mid, run->percent, name);
    clearException(env);
    if (name != NULL) {
        (*env)->DeleteLocalRef(env, name);
    }
    (*env)->DeleteLocalRef(env, cls);
    return status;
}

/* Answers 7z's questions as soon as they stand in the output, before their line ends. */
static void checkPrompts(Run *run)
{
    run->segment[run->segmentLen] = '\0';
    if (strstr(run->segment, "Enter password") != NULL) {
        run->segmentLen = 0;
        char *pass = callPassword(run);
        answer(run, pass);
        free(pass);
    } else if (strstr(run->segment, "(Q)uit?") != NULL) {
        run->segmentLen = 0;
        int choice = callExists(run);
        answer(run, EXISTS_ANSWERS[(choice >= 1 && choice <= 6 ? choice : 6) - 1]);
    }
}

/*
 * Reads 7z's output until it ends. Returns 7z's exit code, or -1 when it could not run and -2
 * when the user cancelled it.
 */
static int runProcess(Run *run, char **argv)
{
    if (startProcess(run, argv) != 0) {
        return -1;
    }
    int cancelled = 0;
    long lastTick = nowMillis();
    char buffer[4096];
    for (;;) {
        struct pollfd pfd = { run->out, POLLIN, 0 };
        int ready = poll(&pfd, 1, TICK_MS);
        if (ready > 0) {
            ssize_t n = read(run->out, buffer, sizeof(buffer));
            if (n <= 0) {
                break;
            }
            for (ssize_t i = 0; i < n; i++) {
                char c = buffer[i];
                if (c == '\b' || c == '\r' || c == '\n') {
                    checkPrompts(run);
                    endSegment(run);
                } else if (run->segmentLen < LINE_MAX_LEN - 1) {
                    run->segment[run->segmentLen++] = c;
                }
            }
            checkPrompts(run);
        } else if (ready < 0 && errno != EINTR) {
            break;
        }
        if (!run->execute) {
            continue;
        }
        if (run->fileNameChanged || nowMillis() - lastTick >= TICK_MS) {
            run->fileNameChanged = 0;
            lastTick = nowMillis();
            int status = callStatus(run);
            if (status == STATUS_PAUSED) {
                kill(run->pid, SIGSTOP);
                while (status == STATUS_PAUSED) {
                    usleep(TICK_MS * 1000);
                    status = callStatus(run);
                }
                kill(run->pid, SIGCONT);
            }
            if (status == STATUS_CANCELLED) {
                kill(run->pid, SIGKILL);
                cancelled = 1;
                break;
            }
        }
    }
    endSegment(run);
    close(run->out);
    close(run->in);
    int wstatus = 0;
    while (waitpid(run->pid, &wstatus, 0) < 0 && errno == EINTR) {
    }
    if (cancelled) {
        return -2;
    }
    return WIFEXITED(wstatus) ? WEXITSTATUS(wstatus) : -1;
}

static void freeErrors(Run *run)
{
    for (int i = 0; i < run->errorCount; i++) {
        free(run->errors[i]);
    }
    run->errorCount = 0;
}

static char *copyJavaString(JNIEnv *env, jstring str)
{
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    char *ret = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
    return ret;
}

JNIEXPORT jstring JNICALL Java_com_seldarex_unarchiver_P7Zip_nativeSayHello(JNIEnv *env, jclass cls)
{
    /* the first line 7z prints is its banner with its version */
    char banner[LINE_MAX_LEN] = "";
    FILE *f = popen("7z 2>&1", "r");
    if (f != NULL) {
        while (fgets(banner, sizeof(banner), f) != NULL && banner[0] == '\n') {
        }
        pclose(f);
    }
    banner[strcspn(banner, "\n")] = '\0';
    return (*env)->NewStringUTF(env, banner);
}

/* ---- listing ---- */

typedef struct Listing {
    int entriesStarted;     /* past the "----------" line */
    char path[LINE_MAX_LEN];
    long long size;
    long modified;
    int folder;
    int havePath;
    long long unpackSize;
    long long packSize;
    int fileCount;
    int folderCount;
    char info[LINE_MAX_LEN];
    JNIEnv *env;
    jobject list;
    jclass fileInfoClass;
    jmethodID fileInfoInit;
    jmethodID listAdd;
} Listing;

static void endEntry(Listing *l)
{
    if (!l->havePath) {
        return;
    }
    JNIEnv *env = l->env;
    jstring path = (*env)->NewStringUTF(env, l->path);
    jobject info = (*env)->NewObject(env, l->fileInfoClass, l->fileInfoInit, path, (jint) l->modified,
            (jboolean) l->folder, (jlong) l->size);
    (*env)->CallBooleanMethod(env, l->list, l->listAdd, info);
    (*env)->DeleteLocalRef(env, info);
    (*env)->DeleteLocalRef(env, path);
    if (l->folder) {
        l->folderCount++;
    } else {
        l->fileCount++;
        l->unpackSize += l->size;
    }
    l->havePath = 0;
    l->size = 0;
    l->modified = 0;
    l->folder = 0;
}

static long parseTime(const char *value)
{
    struct tm tm;
    memset(&tm, 0, sizeof(tm));
    if (sscanf(value, "%d-%d-%d %d:%d:%d", &tm.tm_year, &tm.tm_mon, &tm.tm_mday, &tm.tm_hour, &tm.tm_min,
            &tm.tm_sec) != 6) {
        return 0;
    }
    tm.tm_year -= 1900;
    tm.tm_mon -= 1;
    tm.tm_isdst = -1;
    return (long) mktime(&tm);
}

/* 7z l -slt prints "Key = Value" lines, a blank line after each entry. */
static void listingLine(Run *run, const char *line)
{
    Listing *l = (Listing *) run->listing;
    if (strcmp(line, "----------") == 0) {
        l->entriesStarted = 1;
        return;
    }
    const char *eq = strstr(line, " = ");
    if (eq == NULL) {
        return;
    }
    size_t keyLen = eq - line;
    const char *value = eq + 3;
    if (!l->entriesStarted) {
        if (strncmp(line, "Physical Size", keyLen) == 0) {
            l->packSize = atoll(value);
        }
        if (strncmp(line, "Path", keyLen) != 0 && strlen(l->info) + strlen(line) + 2 < sizeof(l->info)) {
            strcat(l->info, line);
            strcat(l->info, "\n");
        }
        return;
    }
    if (keyLen == 4 && strncmp(line, "Path", 4) == 0) {
        endEntry(l);
        snprintf(l->path, sizeof(l->path), "%s", value);
        l->havePath = 1;
    } else if (keyLen == 4 && strncmp(line, "Size", 4) == 0) {
        l->size = atoll(value);
    } else if (keyLen == 8 && strncmp(line, "Modified", 8) == 0) {
        l->modified = parseTime(value);
    } else if (keyLen == 6 && strncmp(line, "Folder", 6) == 0) {
        l->folder = value[0] == '+';
    } else if (keyLen == 10 && strncmp(line, "Attributes", 10) == 0 && value[0] == 'D') {
        l->folder = 1;
    }
}

JNIEXPORT jobject JNICALL Java_com_seldarex_unarchiver_P7Zip_nativeGetEntries(JNIEnv *env, jobject thiz, jstring name)
{
    Listing listing;
    memset(&listing, 0, sizeof(listing));
    listing.env = env;
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    listing.list = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
    listing.listAdd = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    listing.fileInfoClass = (*env)->FindClass(env, "com/seldarex/winrar/rar/zip/entity/FileInfo");
    listing.fileInfoInit = (*env)->GetMethodID(env, listing.fileInfoClass, "<init>", "(Ljava/lang/String;IZJ)V");

    Run *run = calloc(1, sizeof(Run));
    run->env = env;
    run->callback = thiz;
    run->onLine = listingLine;
    run->listing = &listing;

    char *archive = copyJavaString(env, name);
    char *argv[] = { "7z", "l", "-slt", "--", archive, NULL };
    int rc = runProcess(run, argv);
    endEntry(&listing);
    free(archive);

    jobject ret = listing.list;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    if (rc == 0) {
        jstring info = (*env)->NewStringUTF(env, listing.info);
        (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "arcInfoCallback", "(JJIILjava/lang/String;)V"),
                (jlong) listing.unpackSize, (jlong) listing.packSize, (jint) listing.fileCount,
                (jint) listing.folderCount, info);
    } else {
        /* 7z's error lines, e.g. "ERROR: a.7z : Cannot open encrypted archive. Wrong password?" */
        char message[LINE_MAX_LEN] = "";
        for (int i = 0; i < run->errorCount; i++) {
            if (strlen(message) + strlen(run->errors[i]) + 2 < sizeof(message)) {
                strcat(message, i > 0 ? "\n" : "");
                strcat(message, run->errors[i]);
            }
        }
        if (message[0] == '\0') {
            snprintf(message, sizeof(message), "7z could not list the archive (exit code %d)", rc);
        }
        (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "listErrorCallback", "(Ljava/lang/String;)V"),
                (*env)->NewStringUTF(env, message));
        ret = NULL;
    }
    clearException(env);
    freeErrors(run);
    free(run);
    return ret;
}

/* ---- update, delete and extract ---- */

JNIEXPORT void JNICALL Java_com_seldarex_unarchiver_P7Zip_nativeExecute(JNIEnv *env, jobject thiz, jobject pd, jstring name,
        jint method, jobjectArray switches, jobjectArray files)
{
    int switchCount = switches != NULL ? (*env)->GetArrayLength(env, switches) : 0;
    int fileCount = files != NULL ? (*env)->GetArrayLength(env, files) : 0;
    char **argv = calloc(switchCount + fileCount + 6, sizeof(char *));
    int argc = 0;
    argv[argc++] = strdup("7z");
    argv[argc++] = strdup(COMMANDS[method >= 0 && method <= 4 ? method : 0]);
    argv[argc++] = strdup("-bsp1");
    for (int i = 0; i < switchCount; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, switches, i);
        argv[argc++] = copyJavaString(env, s);
        (*env)->DeleteLocalRef(env, s);
    }
    argv[argc++] = strdup("--");
    argv[argc++] = copyJavaString(env, name);
    for (int i = 0; i < fileCount; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, files, i);
        argv[argc++] = copyJavaString(env, s);
        (*env)->DeleteLocalRef(env, s);
    }

    Run *run = calloc(1, sizeof(Run));
    run->env = env;
    run->callback = pd;
    run->execute = 1;
    int rc = runProcess(run, argv);

    jclass cls = (*env)->GetObjectClass(env, pd);
    if (run->errorCount > 0) {
        jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
        jobject list = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
        jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
        for (int i = 0; i < run->errorCount; i++) {
            jstring s = (*env)->NewStringUTF(env, run->errors[i]);
            (*env)->CallBooleanMethod(env, list, add, s);
            (*env)->DeleteLocalRef(env, s);
        }
        (*env)->CallVoidMethod(env, pd, (*env)->GetMethodID(env, cls, "totalErrorCB", "(Ljava/util/ArrayList;)V"), list);
        clearException(env);
    }
    /* exit code 1 is 7z's warning: the job is done, with the warnings listed above */
    if (rc == 0 || rc == 1) {
        (*env)->CallVoidMethod(env, pd, (*env)->GetMethodID(env, cls, "taskCompleted", "()V"));
    } else {
        char message[LINE_MAX_LEN];
        if (rc == -2) {
            snprintf(message, sizeof(message), "Operation cancelled");
        } else if (run->errorCount > 0) {
            snprintf(message, sizeof(message), "%s", run->errors[0]);
        } else {
            /* such as "Break signaled" after the answer Quit */
            snprintf(message, sizeof(message), "%s", run->lastLine[0] != '\0' ? run->lastLine : "7z could not run");
        }
        (*env)->CallVoidMethod(env, pd, (*env)->GetMethodID(env, cls, "archiveError", "(Ljava/lang/String;)V"),
                (*env)->NewStringUTF(env, message));
    }
    clearException(env);
    freeErrors(run);
    free(run);
    for (int i = 0; i < argc; i++) {
        free(argv[i]);
    }
    free(argv);
}
