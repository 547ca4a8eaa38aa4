/*
 * Stand-in for z/OS: the native library jzos.
 *
 * On z/OS this library calls the z/OS C library (fopen, fread, flocate,
 * fldata, ...), dynamic allocation (BPXWDYN) and reads z/OS control blocks.
 * Here every native method of ZFile and ZUtil runs on the Linux C library:
 * a data set is a file in the folder $JZOS_DATASETS (else "datasets"), a PDS
 * a folder of member files, the attributes of a data set a file NAME.dcb
 * beside it, the DD names a table in this library, and the control blocks an
 * image filled from the JZOS_* environment variables. README.md names the
 * settings and the limits of the stand-in.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <langinfo.h>
#include <locale.h>
#include <pwd.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#ifndef JZOS_VERSION
#define JZOS_VERSION "unknown"
#endif

/* The values of ZFileConstants and ZUtil */
#define LOCATE_KEY_FIRST  1     /* ZFileConstants.LOCATE_KEY_FIRST */
#define LOCATE_KEY_LAST   2     /* ZFileConstants.LOCATE_KEY_LAST */
#define LOCATE_KEY_EQ     3     /* ZFileConstants.LOCATE_KEY_EQ */
#define LOCATE_KEY_EQ_BWD 4     /* ZFileConstants.LOCATE_KEY_EQ_BWD */
#define LOCATE_KEY_GE     5     /* ZFileConstants.LOCATE_KEY_GE */
#define LOCATE_RBA_EQ     6     /* ZFileConstants.LOCATE_RBA_EQ */
#define LOCATE_RBA_EQ_BWD 7     /* ZFileConstants.LOCATE_RBA_EQ_BWD */
#define RECFM_F 0x01            /* ZFileConstants.RECFM_F */
#define RECFM_V 0x02            /* ZFileConstants.RECFM_V */
#define RECFM_B 0x08            /* ZFileConstants.RECFM_B */
#define DSORG_PS      1         /* ZFileConstants.DSORG_PS */
#define DSORG_PDS_MEM 2         /* ZFileConstants.DSORG_PDS_MEM */
#define DSORG_VSAM    3         /* ZFileConstants.DSORG_VSAM */
#define DSORG_HFS     4         /* ZFileConstants.DSORG_HFS */
#define DEVICE_DISK  1          /* ZFileConstants.DEVICE_DISK */
#define DEVICE_DUMMY 2          /* ZFileConstants.DEVICE_DUMMY */
#define DEVICE_HFS   3          /* ZFileConstants.DEVICE_HFS */
#define OPEN_MODE_TEXT   0      /* ZFileConstants.OPEN_MODE_TEXT */
#define OPEN_MODE_BINARY 1      /* ZFileConstants.OPEN_MODE_BINARY */
#define OPEN_MODE_RECORD 2      /* ZFileConstants.OPEN_MODE_RECORD */
#define MODE_FLAG_APPEND 0x01   /* ZFileConstants.MODE_FLAG_APPEND */
#define MODE_FLAG_READ   0x02   /* ZFileConstants.MODE_FLAG_READ */
#define MODE_FLAG_UPDATE 0x04   /* ZFileConstants.MODE_FLAG_UPDATE */
#define MODE_FLAG_WRITE  0x08   /* ZFileConstants.MODE_FLAG_WRITE */
#define VSAM_TYPE_NOTVSAM 0     /* ZFileConstants.VSAM_TYPE_NOTVSAM */
#define VSAM_TYPE_KSDS    2     /* ZFileConstants.VSAM_TYPE_KSDS */
#define LOG_NOTICE 2            /* ZUtil.LOG_NOTICE */

#define NAMELEN 1024

/* Where a name leads: a data set or PDS member, a Linux path, or a dummy */
typedef struct {
    char path[NAMELEN];     /* the file: the data set, the member, the path */
    char ds[NAMELEN];       /* the data set's file or PDS folder ("" for a path or dummy) */
    char dcb[NAMELEN];      /* the data set's attributes ("" for a path or dummy) */
    char actual[NAMELEN];   /* //'A.B(M)', the path, or NULLFILE */
    int member, device;
} target;

typedef struct { int recfm, lrecl, blksize, keylen, keyoff; } attrs;

#define DCB_FORMAT "recfm=%d lrecl=%d blksize=%d keylen=%d keyoff=%d\n"
static const attrs DEFAULTS = { RECFM_V | RECFM_B, 1028, 0, 0, 0 };

/* An open ZFile */
typedef struct {
    char name[NAMELEN];     /* as given, for the exceptions */
    target t;
    attrs a;
    FILE *fp;               /* NULL for a KSDS, which is held in memory */
    int mode, flags, dsorg, ksds;
    long long bytes, records;
    char *rec;              /* RECFM F: the record read, or the text line being written */
    int reclen, recpos, pending;
    char *data;             /* KSDS: its records in key order */
    long n, cur, last;      /* KSDS: records, the next to read, the one read or written last */
    int bwd, dirty;
} zfile;

/* The DD names allocated */
static struct { char name[9]; target t; } dds[256];
static int ndds;
static int nextdummy = 1;
static int loglevel = LOG_NOTICE;

static void throwjava(JNIEnv *env, const char *cls, const char *msg)
{
    (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

/* Copies a Java string; NULL with an exception pending if it is null */
static char *jstr(JNIEnv *env, jstring s, char *buf, size_t size)
{
    const char *c;
    if (!s) {
        throwjava(env, "java/lang/NullPointerException", NULL);
        return NULL;
    }
    if (!(c = (*env)->GetStringUTFChars(env, s, NULL)))
        return NULL;
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

/* Throws a ZFileException for what failed on the file name */
static void zerr(JNIEnv *env, const char *name, const char *what, int err)
{
    jclass c = (*env)->FindClass(env, "com/ibm/jzos/ZFileException");
    jmethodID m = (*env)->GetMethodID(env, c, "<init>",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;III[B)V");
    jobject e = (*env)->NewObject(env, c, m, (*env)->NewStringUTF(env, name),
        (*env)->NewStringUTF(env, what), (*env)->NewStringUTF(env, strerror(err)),
        err, 0, 0, NULL);
    if (e)
        (*env)->Throw(env, (jthrowable)e);
}

/* Throws an RcException with the return code */
static void rcerr(JNIEnv *env, int rc, const char *service, const char *what)
{
    char msg[NAMELEN * 2];
    jclass c = (*env)->FindClass(env, "com/ibm/jzos/RcException");
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;I)V");
    jobject e;
    snprintf(msg, sizeof msg, "%s failed: %s", service, what);
    if ((e = (*env)->NewObject(env, c, m, (*env)->NewStringUTF(env, msg), rc)))
        (*env)->Throw(env, (jthrowable)e);
}

/* Checks a region of a Java byte array; 1 with an exception pending if it is not valid */
static int badregion(JNIEnv *env, jbyteArray b, jint off, jint len)
{
    if (!b)
        throwjava(env, "java/lang/NullPointerException", NULL);
    else if (off < 0 || len < 0 || off > (*env)->GetArrayLength(env, b) - len)
        throwjava(env, "java/lang/ArrayIndexOutOfBoundsException", NULL);
    else
        return 0;
    return 1;
}

static const char *dsdir(void)
{
    const char *d = getenv("JZOS_DATASETS");
    return d && *d ? d : "datasets";
}

/* The fully qualified name, as ZFile.getFullyQualifiedDSN makes it; -1 with an exception pending */
static int fqdsn(JNIEnv *env, const char *name, char *out)
{
    jclass c = (*env)->FindClass(env, "com/ibm/jzos/ZFile");
    jmethodID m = (*env)->GetStaticMethodID(env, c, "getFullyQualifiedDSN",
        "(Ljava/lang/String;)Ljava/lang/String;");
    jstring r = (jstring)(*env)->CallStaticObjectMethod(env, c, m, (*env)->NewStringUTF(env, name));
    return (*env)->ExceptionCheck(env) || !jstr(env, r, out, NAMELEN) ? -1 : 0;
}

/* The target of a fully qualified name A.B or A.B(M); -1 if it is not a valid name */
static int dstarget(const char *dsn, target *t)
{
    char ds[NAMELEN], *mem, *end;
    snprintf(ds, sizeof ds, "%s", dsn);
    if ((mem = strchr(ds, '('))) {
        if (!(end = strchr(mem, ')')) || end[1] || end == mem + 1)
            return -1;
        *mem++ = *end = 0;
    }
    if (!*ds || *ds == '.' || ds[strlen(ds) - 1] == '.' || strstr(ds, "..")
        || strpbrk(ds, "/'()") || (mem && strpbrk(mem, "/.'")))
        return -1;
    memset(t, 0, sizeof *t);
    snprintf(t->ds, NAMELEN, "%s/%s", dsdir(), ds);
    snprintf(t->dcb, NAMELEN, "%.1000s.dcb", t->ds);
    if (mem) {
        snprintf(t->path, NAMELEN, "%.900s/%s", t->ds, mem);
        snprintf(t->actual, NAMELEN, "//'%.900s(%s)'", ds, mem);
    } else {
        strcpy(t->path, t->ds);
        snprintf(t->actual, NAMELEN, "//'%.1000s'", ds);
    }
    t->member = mem != NULL;
    t->device = DEVICE_DISK;
    return 0;
}

static int ddfind(const char *name)
{
    int i;
    for (i = 0; i < ndds; i++)
        if (!strcmp(dds[i].name, name))
            return i;
    return -1;
}

/*
 * The target of a file name: a DD name (DD:NAME after an optional // and *,
 * with an optional (member)) or a data set name starting with //.
 * Returns 0, an errno, or -1 with a Java exception pending.
 */
static int resolve(JNIEnv *env, const char *name, target *t)
{
    char buf[NAMELEN], dsn[NAMELEN], *s;
    const char *p = name + (strncmp(name, "//", 2) ? 0 : 2);
    int i;
    p += *p == '*';
    if (!strncasecmp(p, "DD:", 3)) {
        snprintf(buf, sizeof buf, "%s", p + 3);
        for (s = buf; *s; s++)
            *s = toupper((unsigned char)*s);
        if ((s = strchr(buf, '(')))
            *s++ = 0;
        if ((i = ddfind(buf)) < 0)
            return ENOENT;
        *t = dds[i].t;
        if (!s)
            return 0;
        if (t->device != DEVICE_DISK || t->member)
            return EINVAL;
        /* the member of the PDS that the DD holds: //'A.B' and M) make A.B(M) */
        snprintf(dsn, sizeof dsn, "%.*s(%.400s", (int)strlen(t->actual) - 4, t->actual + 3, s);
        return dstarget(dsn, t) ? EINVAL : 0;
    }
    if (strncmp(name, "//", 2) || name[2] == '/')
        return EINVAL;
    if (fqdsn(env, name, dsn))
        return -1;
    return dstarget(dsn, t) ? EINVAL : 0;
}

/* Sets an attribute from a keyword of fopen or BPXWDYN: 1 if it is one, 0 if not, -1 if its value is invalid */
static int setattr(attrs *a, const char *key, const char *val)
{
    static const char *keys[] = { "recfm", "lrecl", "blksize", "keylen", "keyoff" };
    static const char *bits = "FVUBSMA";    /* RECFM_F 0x01 ... RECFM_A 0x40 */
    int *fields[] = { &a->recfm, &a->lrecl, &a->blksize, &a->keylen, &a->keyoff };
    const char *b;
    int k;
    for (k = 0; k < 5 && strcasecmp(key, keys[k]); k++)
        ;
    if (k == 5)
        return 0;
    if (k == 0) {
        for (a->recfm = 0; *val; val++)
            if ((b = strchr(bits, toupper((unsigned char)*val))))
                a->recfm |= 1 << (b - bits);
        return a->recfm ? 1 : -1;
    }
    *fields[k] = atoi(val);
    return *fields[k] < (k == 1 ? 1 : 0) ? -1 : 1;
}

/* A block size where none is given: records of F in whole, else 6144 */
static void blocksize(attrs *a)
{
    if (!a->blksize)
        a->blksize = !(a->recfm & RECFM_F) ? (a->lrecl + 4 > 6144 ? a->lrecl + 4 : 6144)
            : a->lrecl < 6144 ? 6144 / a->lrecl * a->lrecl : a->lrecl;
}

static void readattrs(const target *t, attrs *a)
{
    FILE *f = *t->dcb ? fopen(t->dcb, "r") : NULL;
    *a = DEFAULTS;
    if (f) {
        if (fscanf(f, DCB_FORMAT, &a->recfm, &a->lrecl, &a->blksize, &a->keylen, &a->keyoff) != 5)
            *a = DEFAULTS;
        fclose(f);
    }
    blocksize(a);
}

/* Writes the attributes of a data set; 0 or an errno */
static int writeattrs(const target *t, attrs *a)
{
    FILE *f = fopen(t->dcb, "w");
    if (!f)
        return errno;
    blocksize(a);
    fprintf(f, DCB_FORMAT, a->recfm, a->lrecl, a->blksize, a->keylen, a->keyoff);
    return fclose(f) ? errno : 0;
}

/* KSDS: the address of record i and of its key */
#define REC(f, i) ((f)->data + (long)(i) * (f)->a.lrecl)
#define KEY(f, i) (REC(f, i) + (f)->a.keyoff)

/* KSDS: the first record whose key, on its first len bytes, is not below key */
static long kfind(zfile *f, const char *key, int len)
{
    long lo = 0, hi = f->n, mid;
    while (lo < hi) {
        mid = (lo + hi) / 2;
        if (memcmp(KEY(f, mid), key, len) < 0)
            lo = mid + 1;
        else
            hi = mid;
    }
    return lo;
}

/* KSDS: reads the records into memory; 0 or an errno */
static int kload(zfile *f, int how)
{
    FILE *in = how == 'w' ? NULL : fopen(f->t.path, "rb");
    long size = 0;
    if (!in && how == 'r')
        return errno;
    if (in && !fseek(in, 0, SEEK_END))
        size = ftell(in);
    f->n = size / f->a.lrecl;
    f->data = malloc(f->n * f->a.lrecl + 1);
    if (in) {
        rewind(in);
        f->n = fread(f->data, f->a.lrecl, f->n, in);
        fclose(in);
    }
    f->dirty = how == 'w';
    return 0;
}

/* KSDS: writes the records back; 0 or an errno */
static int ksave(zfile *f)
{
    FILE *out;
    if (!f->dirty)
        return 0;
    if (!(out = fopen(f->t.path, "wb")))
        return errno;
    fwrite(f->data, f->a.lrecl, f->n, out);
    f->dirty = 0;
    return fclose(out) ? errno : 0;
}

/* Opens the target of f with the fopen mode string; -1 with a ZFileException pending */
static int zopen(JNIEnv *env, zfile *f, const char *options)
{
    char opts[NAMELEN], how[4] = "", *mode, *tok, *save, *eq;
    attrs a = DEFAULTS;
    int given = 0, record = 0, plus, r, err = EINVAL;
    struct stat st;
    snprintf(opts, sizeof opts, "%s", options);
    mode = strtok_r(opts, ",", &save);
    while (mode && *mode == ' ')
        mode++;
    if (!mode || !*mode || !strchr("rwa", *mode))
        goto fail;
    while ((tok = strtok_r(NULL, ",", &save))) {
        while (*tok == ' ')
            tok++;
        if (!strcasecmp(tok, "type=record"))
            record = 1;
        else if ((eq = strchr(tok, '='))) {
            *eq = 0;
            if ((r = setattr(&a, tok, eq + 1)) < 0)
                goto fail;
            given |= r;
        }
    }
    plus = strchr(mode, '+') != NULL;
    f->mode = record ? OPEN_MODE_RECORD : strchr(mode, 'b') ? OPEN_MODE_BINARY : OPEN_MODE_TEXT;
    f->flags = (*mode == 'r' ? MODE_FLAG_READ : *mode == 'w' ? MODE_FLAG_WRITE : MODE_FLAG_APPEND)
        | (plus ? MODE_FLAG_UPDATE : 0);
    f->bytes = f->records = f->reclen = f->recpos = f->pending = f->bwd = f->cur = 0;
    f->last = -1;
    if (f->t.device == DEVICE_DISK && *mode != 'r')
        mkdir(dsdir(), 0777);
    if (*mode == 'w' && given && !f->t.member && f->t.device == DEVICE_DISK
        && (err = writeattrs(&f->t, &a)))
        goto fail;
    readattrs(&f->t, &f->a);
    f->ksds = f->a.keylen > 0 && !f->t.member;
    f->dsorg = f->t.device == DEVICE_HFS ? DSORG_HFS : f->t.member ? DSORG_PDS_MEM
        : f->ksds ? DSORG_VSAM : DSORG_PS;
    if (f->ksds) {
        if (!record)
            err = EINVAL;       /* VSAM is read and written in record mode */
        else if (!(err = kload(f, *mode)))
            return 0;
        goto fail;
    }
    snprintf(how, sizeof how, "%c%sb", *mode, plus ? "+" : "");
    if (!(f->fp = fopen(f->t.path, how))) {
        err = errno;
        goto fail;
    }
    if (!fstat(fileno(f->fp), &st) && S_ISDIR(st.st_mode)) {
        fclose(f->fp);
        f->fp = NULL;
        err = EISDIR;
        goto fail;
    }
    f->rec = realloc(f->rec, f->a.lrecl + 1);
    return 0;
fail:
    zerr(env, f->name, "fopen() failed", err);
    return -1;
}

/* RECFM F text mode: writes the pending line as a record padded with blanks; -1 on error */
static int endline(zfile *f)
{
    memset(f->rec + f->pending, ' ', f->a.lrecl - f->pending);
    f->pending = 0;
    f->records++;
    return fwrite(f->rec, 1, f->a.lrecl, f->fp) < (size_t)f->a.lrecl ? -1 : 0;
}

/* Closes the file of f, keeping f; 0 or an errno */
static int zclose(zfile *f)
{
    int err = f->data ? ksave(f) : 0;
    if (f->fp && f->pending && endline(f) && !err)
        err = errno;
    if (f->fp && fclose(f->fp) && !err)
        err = errno;
    free(f->data);
    f->data = NULL;
    f->fp = NULL;
    return err;
}

/* The open ZFile of a handle; NULL with a ZFileException pending if it is not open */
static zfile *active(JNIEnv *env, jlong h, const char *what)
{
    zfile *f = (zfile *)(intptr_t)h;
    if (f->fp || f->data)
        return f;
    zerr(env, f->name, what, EBADF);
    return NULL;
}

/* Reads a record, or text or bytes: the count, -1 at end of file, -2 with an exception pending */
static int zread(JNIEnv *env, zfile *f, char *buf, int max)
{
    int n = 0, c;
    long len = 0;
    if (f->ksds) {
        if (!(f->flags & (MODE_FLAG_READ | MODE_FLAG_UPDATE))) {
            zerr(env, f->name, "fread() failed", EBADF);
            return -2;
        }
        if (f->cur < 0 || f->cur >= f->n)
            return -1;
        n = max < f->a.lrecl ? max : f->a.lrecl;
        memcpy(buf, REC(f, f->cur), n);
        f->last = f->cur;
        f->cur += f->bwd ? -1 : 1;
        f->records++;
    } else if (f->mode == OPEN_MODE_RECORD && (f->a.recfm & RECFM_F)) {
        if (!(n = fread(f->rec, 1, f->a.lrecl, f->fp)))
            goto end;
        n = n < max ? n : max;
        memcpy(buf, f->rec, n);
        f->records++;
    } else if (f->mode == OPEN_MODE_RECORD) {
        while ((c = getc(f->fp)) != EOF && c != '\n')
            if (len++ < max)
                buf[len - 1] = c;
        if (c == EOF && !len)
            goto end;
        n = len < max ? len : max;
        f->records++;
    } else if (f->mode == OPEN_MODE_TEXT && (f->a.recfm & RECFM_F)) {
        if (f->recpos >= f->reclen) {
            if (!(n = fread(f->rec, 1, f->a.lrecl, f->fp)))
                goto end;
            while (n > 0 && f->rec[n - 1] == ' ')
                n--;
            f->rec[n] = '\n';
            f->reclen = n + 1;
            f->recpos = 0;
            f->records++;
        }
        n = f->reclen - f->recpos < max ? f->reclen - f->recpos : max;
        memcpy(buf, f->rec + f->recpos, n);
        f->recpos += n;
    } else {
        if (!(n = fread(buf, 1, max, f->fp)) && max)
            goto end;
        if (f->mode == OPEN_MODE_TEXT)
            for (c = 0; c < n; c++)
                f->records += buf[c] == '\n';
    }
    f->bytes += n;
    return n;
end:
    if (ferror(f->fp)) {
        zerr(env, f->name, "fread() failed", errno);
        return -2;
    }
    return -1;
}

/* KSDS: inserts a record in key order; -1 with an exception pending */
static int kwrite(JNIEnv *env, zfile *f, const char *buf, int len)
{
    long i;
    char *rec = calloc(1, f->a.lrecl);
    int err = f->flags == MODE_FLAG_READ ? EBADF
        : len > f->a.lrecl || len < f->a.keyoff + f->a.keylen ? EINVAL : 0;
    if (!err) {
        memcpy(rec, buf, len);
        i = kfind(f, rec + f->a.keyoff, f->a.keylen);
        if (i < f->n && !memcmp(KEY(f, i), rec + f->a.keyoff, f->a.keylen)) {
            err = EEXIST;       /* a duplicate key */
        } else {
            f->data = realloc(f->data, (f->n + 1) * f->a.lrecl);
            memmove(REC(f, i + 1), REC(f, i), (f->n - i) * f->a.lrecl);
            memcpy(REC(f, i), rec, f->a.lrecl);
            f->n++;
            if (i < f->cur || (f->bwd && i == f->cur))
                f->cur++;
            f->last = i;
            f->dirty = 1;
            f->records++;
        }
    }
    free(rec);
    if (err)
        zerr(env, f->name, "fwrite() failed", err);
    return err ? -1 : 0;
}

/* Writes a record, or text or bytes; -1 with an exception pending */
static int zwrite(JNIEnv *env, zfile *f, const char *buf, int len)
{
    int i, err = EINVAL;
    if (f->ksds) {
        if (kwrite(env, f, buf, len))
            return -1;
    } else if (f->mode == OPEN_MODE_RECORD) {
        /* F: padded with zeros; V and U: a line, which can't hold a newline */
        if (len > f->a.lrecl - (f->a.recfm & RECFM_V ? 4 : 0)
            || (!(f->a.recfm & RECFM_F) && memchr(buf, '\n', len)))
            goto fail;
        if (fwrite(buf, 1, len, f->fp) < (size_t)len)
            goto ioerr;
        if (f->a.recfm & RECFM_F) {
            for (i = len; i < f->a.lrecl; i++)
                if (putc(0, f->fp) == EOF)
                    goto ioerr;
        } else if (putc('\n', f->fp) == EOF) {
            goto ioerr;
        }
        f->records++;
    } else if (f->mode == OPEN_MODE_TEXT && (f->a.recfm & RECFM_F)) {
        for (i = 0; i < len; i++) {
            if (buf[i] == '\n') {
                if (endline(f))
                    goto ioerr;
            } else if (f->pending == f->a.lrecl) {
                goto fail;      /* a line longer than LRECL */
            } else {
                f->rec[f->pending++] = buf[i];
            }
        }
    } else {
        if (fwrite(buf, 1, len, f->fp) < (size_t)len)
            goto ioerr;
        if (f->mode == OPEN_MODE_TEXT)
            for (i = 0; i < len; i++)
                f->records += buf[i] == '\n';
    }
    f->bytes += len;
    return 0;
ioerr:
    err = errno;
fail:
    zerr(env, f->name, "fwrite() failed", err);
    return -1;
}

/* Moves the position of a file that is not VSAM */
static void zseek(JNIEnv *env, zfile *f, long long off, int whence, const char *what)
{
    if (!f->fp)
        zerr(env, f->name, what, EINVAL);
    else if ((f->pending && endline(f)) || fseeko(f->fp, off, whence))
        zerr(env, f->name, what, errno);
    else
        f->recpos = f->reclen = 0;
}

static long long ztell(JNIEnv *env, zfile *f)
{
    long long pos = f->fp ? ftello(f->fp) : -1;
    if (pos < 0)
        zerr(env, f->name, "ftello() failed", f->fp ? errno : EINVAL);
    return pos;
}

/* Removes a file, or a PDS folder with its members */
static int removeall(const char *path)
{
    char member[NAMELEN * 2];
    struct dirent *e;
    DIR *d = opendir(path);
    if (!d)
        return unlink(path);
    while ((e = readdir(d)))
        if (*e->d_name != '.') {
            snprintf(member, sizeof member, "%s/%s", path, e->d_name);
            unlink(member);
        }
    closedir(d);
    return rmdir(path);
}

/* The next keyword of a BPXWDYN command and its value in parentheses, quotes kept;
   1, 0 at the end, -1 if it can't be parsed */
static int nextkey(char **p, char *key, char *val)
{
    int n = 0, quoted = 0;
    while (isspace((unsigned char)**p))
        (*p)++;
    if (!**p)
        return 0;
    while (isalnum((unsigned char)**p) && n < 31)
        key[n++] = *(*p)++;
    key[n] = 0;
    *val = 0;
    if (!n)
        return -1;
    if (**p == '(') {
        for (n = 0, (*p)++; **p && (quoted || **p != ')'); (*p)++) {
            quoted ^= **p == '\'';
            if (n < NAMELEN - 1)
                val[n++] = **p;
        }
        val[n] = 0;
        if (**p != ')')
            return -1;
        (*p)++;
    }
    return 1;
}

/* ---------------------------------------------------------------- ZFile */

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_ZFile_fopen(JNIEnv *env, jobject self,
    jstring jname, jstring jopts)
{
    char opts[NAMELEN];
    zfile *f = calloc(1, sizeof *f);
    int err;
    if (jstr(env, jname, f->name, NAMELEN) && jstr(env, jopts, opts, NAMELEN)) {
        if ((err = resolve(env, f->name, &f->t)) > 0)
            zerr(env, f->name, "fopen() failed", err);
        else if (!err && !zopen(env, f, opts))
            return (jlong)(intptr_t)f;
    }
    free(f->rec);
    free(f);
    return 0;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_freopen(JNIEnv *env, jobject self,
    jlong h, jstring jmode)
{
    char mode[NAMELEN];
    zfile *f = (zfile *)(intptr_t)h;
    int err;
    if (!jstr(env, jmode, mode, NAMELEN))
        return;
    if ((err = zclose(f)))
        zerr(env, f->name, "freopen() failed", err);
    else
        zopen(env, f, mode);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_fclose(JNIEnv *env, jobject self, jlong h)
{
    zfile *f = (zfile *)(intptr_t)h;
    int err = zclose(f);
    if (err)
        zerr(env, f->name, "fclose() failed", err);
    free(f->rec);
    free(f);
}

JNIEXPORT jint JNICALL Java_com_ibm_jzos_ZFile_fread(JNIEnv *env, jobject self,
    jlong h, jbyteArray b, jint off, jint len)
{
    zfile *f = active(env, h, "fread() failed");
    char *buf;
    int n;
    if (!f || badregion(env, b, off, len))
        return -1;
    buf = malloc(len + 1);
    if ((n = zread(env, f, buf, len)) > 0)
        (*env)->SetByteArrayRegion(env, b, off, n, (jbyte *)buf);
    free(buf);
    return n < -1 ? -1 : n;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_fwrite(JNIEnv *env, jobject self,
    jlong h, jbyteArray b, jint off, jint len)
{
    zfile *f = active(env, h, "fwrite() failed");
    char *buf;
    if (!f || badregion(env, b, off, len))
        return;
    buf = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, b, off, len, (jbyte *)buf);
    zwrite(env, f, buf, len);
    free(buf);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_fflush(JNIEnv *env, jobject self, jlong h)
{
    zfile *f = active(env, h, "fflush() failed");
    int err = !f ? 0 : f->data ? ksave(f) : fflush(f->fp) ? errno : 0;
    if (err)
        zerr(env, f->name, "fflush() failed", err);
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_ZFile_ftello(JNIEnv *env, jobject self, jlong h)
{
    zfile *f = active(env, h, "ftello() failed");
    return f ? ztell(env, f) : -1;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_fseeko(JNIEnv *env, jobject self,
    jlong h, jlong off, jint whence)
{
    zfile *f = active(env, h, "fseeko() failed");
    if (f)
        zseek(env, f, off, whence, "fseeko() failed");
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_rewind(JNIEnv *env, jobject self, jlong h)
{
    zfile *f = active(env, h, "rewind() failed");
    if (f)
        zseek(env, f, 0, SEEK_SET, "rewind() failed");
}

/* The position as 8 bytes, big-endian */
JNIEXPORT jbyteArray JNICALL Java_com_ibm_jzos_ZFile_fgetpos(JNIEnv *env, jobject self, jlong h)
{
    zfile *f = active(env, h, "fgetpos() failed");
    long long pos = f ? ztell(env, f) : -1;
    jbyte b[8];
    jbyteArray r;
    int i;
    if (pos < 0)
        return NULL;
    for (i = 0; i < 8; i++)
        b[i] = (jbyte)(pos >> (56 - 8 * i));
    if ((r = (*env)->NewByteArray(env, 8)))
        (*env)->SetByteArrayRegion(env, r, 0, 8, b);
    return r;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_fsetpos(JNIEnv *env, jobject self,
    jlong h, jbyteArray pos)
{
    zfile *f = active(env, h, "fsetpos() failed");
    unsigned char b[8];
    long long off = 0;
    int i;
    if (!f || badregion(env, pos, 0, 8))
        return;
    if ((*env)->GetArrayLength(env, pos) != 8) {
        zerr(env, f->name, "fsetpos() failed", EINVAL);
        return;
    }
    (*env)->GetByteArrayRegion(env, pos, 0, 8, (jbyte *)b);
    for (i = 0; i < 8; i++)
        off = off << 8 | b[i];
    zseek(env, f, off, SEEK_SET, "fsetpos() failed");
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_fremove(JNIEnv *env, jclass c, jstring jname)
{
    char name[NAMELEN];
    target t;
    int err;
    if (!jstr(env, jname, name, NAMELEN) || (err = resolve(env, name, &t)) < 0)
        return;
    if (!err && t.device == DEVICE_DUMMY)
        err = EINVAL;
    if (!err && (t.device == DEVICE_DISK && !t.member ? removeall(t.path) : unlink(t.path)))
        err = errno;
    if (!err && t.device == DEVICE_DISK && !t.member)
        unlink(t.dcb);
    if (err)
        zerr(env, name, "remove() failed", err);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_frename(JNIEnv *env, jclass c,
    jstring jold, jstring jnew)
{
    char from[NAMELEN], to[NAMELEN];
    target a, b;
    int err;
    if (!jstr(env, jold, from, NAMELEN) || !jstr(env, jnew, to, NAMELEN)
        || (err = resolve(env, from, &a)) < 0 || (!err && (err = resolve(env, to, &b)) < 0))
        return;
    if (!err && (a.device != DEVICE_DISK || b.device != DEVICE_DISK || a.member != b.member))
        err = EINVAL;
    if (!err && !access(b.path, F_OK))
        err = EEXIST;
    if (!err && rename(a.path, b.path))
        err = errno;
    if (!err && !a.member && rename(a.dcb, b.dcb) && errno != ENOENT)
        err = errno;
    if (err)
        zerr(env, from, "rename() failed", err);
}

JNIEXPORT jboolean JNICALL Java_com_ibm_jzos_ZFile_basicDDExists(JNIEnv *env, jclass c, jstring jdd)
{
    char dd[NAMELEN];
    return jstr(env, jdd, dd, NAMELEN) && ddfind(dd) >= 0;
}

JNIEXPORT jstring JNICALL Java_com_ibm_jzos_ZFile_allocDummyDDName(JNIEnv *env, jclass c)
{
    char dd[16];
    while (nextdummy <= 99999) {
        snprintf(dd, sizeof dd, "SYS%05d", nextdummy++);
        if (ddfind(dd) < 0)
            return (*env)->NewStringUTF(env, dd);
    }
    rcerr(env, 4, "allocDummyDDName()", "no DD name is left");
    return NULL;
}

/*
 * BPXWDYN: alloc fi(DD) da(DSN) shr|old|mod|new [reu] [attributes],
 * alloc fi(DD) path('/a/file'), alloc fi(DD) dummy, free fi(DD)
 */
JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_bpxwdyn(JNIEnv *env, jclass c, jstring jcmd)
{
    char cmd[NAMELEN], svc[NAMELEN + 16], *p = cmd, key[32] = "", val[NAMELEN];
    char dd[16] = "", da[NAMELEN] = "", path[NAMELEN] = "", dsn[NAMELEN];
    attrs a = DEFAULTS;
    int alloc, r, i, fd, disp = 'N', reu = 0, dummy = 0, po = 0, ks = 0, exists;
    target t;
    struct stat st;
    if (!jstr(env, jcmd, cmd, NAMELEN))
        return;
    snprintf(svc, sizeof svc, "bpxwdyn(%s)", cmd);
    r = nextkey(&p, key, val) > 0 && (!strcasecmp(key, "alloc") || !strcasecmp(key, "free")) ? 1 : -1;
    alloc = !strcasecmp(key, "alloc");
    while (r > 0 && (r = nextkey(&p, key, val)) > 0) {
        if (!strcasecmp(key, "fi") || !strcasecmp(key, "dd")) {
            if (!*val || strlen(val) > 8)
                r = -1;
            for (i = 0; i < 8 && val[i]; i++)
                dd[i] = toupper((unsigned char)val[i]);
        } else if (!strcasecmp(key, "da") || !strcasecmp(key, "dsn")) {
            strcpy(da, val);
        } else if (!strcasecmp(key, "path")) {
            snprintf(path, sizeof path, "%.*s", (int)strlen(val) - 2 * (*val == '\''), val + (*val == '\''));
        } else if (!strcasecmp(key, "dummy")) {
            dummy = 1;
        } else if (!strcasecmp(key, "shr") || !strcasecmp(key, "old")
                   || !strcasecmp(key, "mod") || !strcasecmp(key, "new")) {
            disp = toupper((unsigned char)*key);
        } else if (!strcasecmp(key, "reu")) {
            reu = 1;
        } else if (!strcasecmp(key, "dsorg") || !strcasecmp(key, "dir")) {
            po = !strcasecmp(key, "dir") || !strcasecmp(val, "po");
        } else if (!strcasecmp(key, "recorg")) {
            ks = !strcasecmp(val, "ks");
        } else if (setattr(&a, key, val) < 0) {
            r = -1;
        }
    }
    if (r < 0 || !*dd || (alloc && !dummy && !*path && !*da)) {
        rcerr(env, 20, svc, "the command can't be parsed");
        return;
    }
    i = ddfind(dd);
    if (!alloc) {
        if (i < 0)
            rcerr(env, 4, svc, "the DD name is not allocated");
        else
            dds[i] = dds[--ndds];
        return;
    }
    if (i >= 0 && !reu) {
        rcerr(env, 4, svc, "the DD name is in use");
        return;
    }
    if (i < 0 && ndds == sizeof dds / sizeof *dds) {
        rcerr(env, 8, svc, "no room for another DD name");
        return;
    }
    memset(&t, 0, sizeof t);
    if (dummy) {
        strcpy(t.path, "/dev/null");
        strcpy(t.actual, "NULLFILE");
        t.device = DEVICE_DUMMY;
    } else if (*path) {
        if (access(path, F_OK) && ((fd = open(path, O_WRONLY | O_CREAT, 0666)) < 0 || close(fd))) {
            rcerr(env, 8, svc, strerror(errno));
            return;
        }
        strcpy(t.path, path);
        strcpy(t.actual, path);
        t.device = DEVICE_HFS;
    } else {
        if (fqdsn(env, da, dsn))
            return;
        if (dstarget(dsn, &t)) {
            rcerr(env, 20, svc, "the data set name is not valid");
            return;
        }
        exists = !stat(t.ds, &st);
        if (exists && disp == 'N') {
            rcerr(env, 8, svc, "the data set exists");
            return;
        }
        if (!exists && (disp == 'S' || disp == 'O')) {
            rcerr(env, 8, svc, "the data set is not found");
            return;
        }
        if (!exists) {
            if (!ks)
                a.keylen = a.keyoff = 0;
            else if (!a.keylen)
                a.keylen = 64;
            if (a.keyoff + a.keylen > a.lrecl) {
                rcerr(env, 20, svc, "the key does not fit in the record");
                return;
            }
            mkdir(dsdir(), 0777);
            if ((po || t.member ? mkdir(t.ds, 0777)
                 : (fd = open(t.ds, O_WRONLY | O_CREAT | O_EXCL, 0666)) < 0 || close(fd))
                || (errno = writeattrs(&t, &a))) {
                rcerr(env, 8, svc, strerror(errno));
                return;
            }
        }
    }
    if (i < 0)
        i = ndds++;
    strcpy(dds[i].name, dd);
    dds[i].t = t;
}

/* fldata: the attributes of an open file */
#define FLDATA(type, name, expr) \
    JNIEXPORT type JNICALL Java_com_ibm_jzos_ZFile_##name(JNIEnv *env, jobject self, jlong h) \
    { zfile *f = (zfile *)(intptr_t)h; return expr; }

FLDATA(jint, getRecfm, f->a.recfm)
FLDATA(jint, getLrecl, f->a.lrecl)
FLDATA(jint, getBlksize, f->a.blksize)
FLDATA(jint, getDsorg, f->dsorg)
FLDATA(jint, getDevice, f->t.device)
FLDATA(jint, getOpenMode, f->mode)
FLDATA(jint, getModeFlags, f->flags)
FLDATA(jlong, getByteCount, f->bytes)
FLDATA(jlong, getRecordCount, f->records)
FLDATA(jint, getVsamType, f->ksds ? VSAM_TYPE_KSDS : VSAM_TYPE_NOTVSAM)
FLDATA(jint, getVsamKeyLength, f->a.keylen)
FLDATA(jstring, getActualFilename, (*env)->NewStringUTF(env, f->t.actual))

/* ------------------------------------------------------------- VSAM KSDS */

/* The open KSDS of a handle; NULL with a ZFileException pending if it is none */
static zfile *ksds(JNIEnv *env, jlong h, const char *what)
{
    zfile *f = active(env, h, what);
    if (f && !f->ksds) {
        zerr(env, f->name, what, EINVAL);
        return NULL;
    }
    return f;
}

JNIEXPORT jboolean JNICALL Java_com_ibm_jzos_ZFile_flocate(JNIEnv *env, jobject self,
    jlong h, jbyteArray key, jint off, jint len, jint opt)
{
    zfile *f = ksds(env, h, "flocate() failed");
    unsigned char k[NAMELEN];
    unsigned long long rba = 0;
    long i;
    int j;
    if (!f)
        return JNI_FALSE;
    if (opt == LOCATE_KEY_FIRST || opt == LOCATE_KEY_LAST) {
        i = opt == LOCATE_KEY_FIRST ? 0 : f->n - 1;
    } else {
        if (badregion(env, key, off, len))
            return JNI_FALSE;
        len = len < NAMELEN ? len : NAMELEN;
        (*env)->GetByteArrayRegion(env, key, off, len, (jbyte *)k);
        if (opt == LOCATE_RBA_EQ || opt == LOCATE_RBA_EQ_BWD) {
            for (j = 0; j < len; j++)
                rba = rba << 8 | k[j];
            i = rba % f->a.lrecl ? -1 : (long)(rba / f->a.lrecl);
        } else if (opt == LOCATE_KEY_EQ || opt == LOCATE_KEY_EQ_BWD || opt == LOCATE_KEY_GE) {
            /* a key shorter than KEYLEN is generic: it matches on its own length */
            len = len < f->a.keylen ? len : f->a.keylen;
            i = kfind(f, (char *)k, len);
            if (opt == LOCATE_KEY_EQ_BWD)
                while (i + 1 < f->n && !memcmp(KEY(f, i + 1), k, len))
                    i++;
            if (opt != LOCATE_KEY_GE && i < f->n && memcmp(KEY(f, i), k, len))
                i = -1;
        } else {
            zerr(env, f->name, "flocate() failed", EINVAL);
            return JNI_FALSE;
        }
    }
    if (i < 0 || i >= f->n)
        return JNI_FALSE;
    f->cur = i;
    f->bwd = opt == LOCATE_KEY_LAST || opt == LOCATE_KEY_EQ_BWD || opt == LOCATE_RBA_EQ_BWD;
    return JNI_TRUE;
}

/* The record read last, for fupdate and fdelrec; NULL with a ZFileException pending */
static zfile *lastrec(JNIEnv *env, jlong h, const char *what)
{
    zfile *f = ksds(env, h, what);
    if (f && (!(f->flags & MODE_FLAG_UPDATE) || f->last < 0)) {
        zerr(env, f->name, what, f->last < 0 ? EINVAL : EBADF);
        return NULL;
    }
    return f;
}

JNIEXPORT jint JNICALL Java_com_ibm_jzos_ZFile_fupdate(JNIEnv *env, jobject self,
    jlong h, jbyteArray b, jint off, jint len)
{
    zfile *f = lastrec(env, h, "fupdate() failed");
    char *rec;
    if (!f || badregion(env, b, off, len))
        return 0;
    rec = calloc(1, f->a.lrecl + len);
    (*env)->GetByteArrayRegion(env, b, off, len, (jbyte *)rec);
    /* the record keeps its key */
    if (len > f->a.lrecl || len < f->a.keyoff + f->a.keylen
        || memcmp(rec + f->a.keyoff, KEY(f, f->last), f->a.keylen)) {
        zerr(env, f->name, "fupdate() failed", EINVAL);
        len = 0;
    } else {
        memcpy(REC(f, f->last), rec, f->a.lrecl);
        f->dirty = 1;
        f->bytes += len;
    }
    free(rec);
    return len;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZFile_fdelrec(JNIEnv *env, jobject self, jlong h)
{
    zfile *f = lastrec(env, h, "fdelrec() failed");
    if (!f)
        return;
    memmove(REC(f, f->last), REC(f, f->last + 1), (f->n - f->last - 1) * f->a.lrecl);
    f->n--;
    if (f->cur > f->last)
        f->cur--;
    f->last = -1;
    f->dirty = 1;
}

JNIEXPORT jlong JNICALL Java_com_ibm_jzos_ZFile_getVsamRBA(JNIEnv *env, jobject self, jlong h)
{
    zfile *f = ksds(env, h, "getVsamRBA() failed");
    if (f && f->last < 0)
        zerr(env, f->name, "getVsamRBA() failed: no record read or written", EINVAL);
    return f && f->last >= 0 ? (jlong)f->last * f->a.lrecl : -1;
}

/* ---------------------------------------------------------------- ZUtil */

JNIEXPORT jstring JNICALL Java_com_ibm_jzos_ZUtil_getEnv(JNIEnv *env, jclass c, jstring jname)
{
    char name[NAMELEN];
    const char *v = jstr(env, jname, name, NAMELEN) ? getenv(name) : NULL;
    return v ? (*env)->NewStringUTF(env, v) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_ibm_jzos_ZUtil_basicGetJzosDllVersion(JNIEnv *env, jclass c)
{
    return (*env)->NewStringUTF(env, JZOS_VERSION);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZUtil_setLoggingLevel(JNIEnv *env, jclass c, jint level)
{
    loglevel = level;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZUtil_basicLogDiagnostic(JNIEnv *env, jclass c,
    jint level, jstring jmsg)
{
    const char *msg;
    if (!jmsg) {
        throwjava(env, "java/lang/NullPointerException", NULL);
    } else if (level <= loglevel && (msg = (*env)->GetStringUTFChars(env, jmsg, NULL))) {
        fprintf(stderr, "%s\n", msg);
        (*env)->ReleaseStringUTFChars(env, jmsg, msg);
    }
}

JNIEXPORT jstring JNICALL Java_com_ibm_jzos_ZUtil_getCodePageCurrentLocale(JNIEnv *env, jclass c)
{
    setlocale(LC_CTYPE, "");
    return (*env)->NewStringUTF(env, nl_langinfo(CODESET));
}

/*
 * The image of the control blocks that ZUtil.cacheJobInfo and
 * getCurrentTsoPrefix walk, at the offsets they use: PSA (at 0), TCB, its
 * extension, the job step (TXB), the job name block, the job entry, the job
 * id block, and for a TSO session the STE and the UPT.
 */
enum { TCB = 0x100, TCBX = 0x200, TXB = 0x300, JBN = 0x500, JOBE = 0x600,
       JIB = 0x800, STE = 0x900, UPT = 0xA00, IMAGE_SIZE = 0xB00 };
static unsigned char image[IMAGE_SIZE];
static int imaged;

static void put4(int at, int v)
{
    int i;
    for (i = 0; i < 4; i++)
        image[at + i] = (unsigned char)(v >> (24 - 8 * i));
}

/* A name in IBM-1047, upper case, blank padded */
static void putname(int at, const char *s, int len)
{
    int i, c;
    for (i = 0; i < len; i++) {
        c = toupper((unsigned char)(i < (int)strlen(s) ? s[i] : ' '));
        image[at + i] = c >= 'A' && c <= 'I' ? 0xC1 + c - 'A' : c >= 'J' && c <= 'R' ? 0xD1 + c - 'J'
            : c >= 'S' && c <= 'Z' ? 0xE2 + c - 'S' : c >= '0' && c <= '9' ? 0xF0 + c - '0'
            : c == ' ' ? 0x40 : c == '@' ? 0x7C : c == '#' ? 0x7B : c == '$' ? 0x5B
            : c == '.' ? 0x4B : 0x6F;
    }
}

static void buildimage(void)
{
    char user[64], jobid[16];
    const char *v;
    struct passwd *pw = getpwuid(getuid());
    snprintf(user, sizeof user, "%s", pw ? pw->pw_name : "");
    snprintf(jobid, sizeof jobid, "J%07d", (int)(getpid() % 10000000));
    put4(16, TCB);              /* PSATOLD */
    put4(TCB, TCBX);            /* TCBPIRB */
    put4(TCBX + 4, TXB);
    put4(TXB + 12, JBN);
    put4(TXB + 180, JOBE);      /* SRSJQE */
    put4(JOBE + 316, JIB);      /* SJQEJQE */
    putname(JBN, (v = getenv("JZOS_JOBNAME")) ? v : user, 8);
    putname(JBN + 8, (v = getenv("JZOS_PROCSTEPNAME")) ? v : "", 8);
    putname(JBN + 16, (v = getenv("JZOS_STEPNAME")) ? v : "", 8);
    putname(JIB + 12, (v = getenv("JZOS_JOBID")) ? v : jobid, 8);
    if ((v = getenv("JZOS_TSOPREFIX"))) {
        put4(JOBE + 264, STE);  /* SJSTOTAB */
        put4(STE + 52, UPT);    /* STPUPT */
        putname(UPT + 16, v, 7);
        image[UPT + 23] = strlen(v) < 7 ? strlen(v) : 7;
    }
    imaged = 1;
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZUtil_basicPeekOSMemory(JNIEnv *env, jclass c,
    jlong addr, jbyteArray bytes, jint off, jint len)
{
    if (addr < 0 || len < 0 || addr + len > IMAGE_SIZE) {
        rcerr(env, 8, "peekOSMemory()", "the address is outside the address space");
        return;
    }
    if (!imaged)
        buildimage();
    (*env)->SetByteArrayRegion(env, bytes, off, len, (jbyte *)image + addr);
}

JNIEXPORT void JNICALL Java_com_ibm_jzos_ZUtil_setObjectField(JNIEnv *env, jclass c,
    jobject o, jobject value, jstring jname, jstring jsig)
{
    char name[NAMELEN], sig[NAMELEN];
    jfieldID id;
    if (!o)
        throwjava(env, "java/lang/NullPointerException", NULL);
    else if (jstr(env, jname, name, NAMELEN) && jstr(env, jsig, sig, NAMELEN)
             && (id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig)))
        (*env)->SetObjectField(env, o, id, value);
}
