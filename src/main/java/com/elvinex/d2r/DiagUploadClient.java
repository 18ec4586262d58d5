/*
 * Packages a crash log and device metadata into a fixed-layout JSON payload, keeps it on disk, and
 * uploads it to a diagnostics service with an Ed25519 signature over a server challenge. The
 * prepare step builds and saves the report once; attempt, attemptManual and send then reload that
 * same report, so its id and bytes stay stable across retries. A summary report can be cut from
 * the full log's head and sent first, tracked by its own payload and id files. The upload flow
 * maps each network failure and HTTP reply to an outcome code and a detail string. A report whose
 * delivery may already have happened is flagged maybe=1 and is never rewritten after that.
 */
package com.elvinex.d2r;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

final class DiagUploadClient {
    /**
     * Outcome codes fill Result.outcome, while F_DUPLICATE and F_MAYBE are bit flags for
     * Result.flags, so OK and F_DUPLICATE sharing the value 1 is harmless. PACK_LIMIT is the 256
     * KiB cap on a stored payload.
     */
    static final int PACK_LIMIT=262144, HEAD_KEEP=16*1024, OK=1, UNCONFIRMED=2, UNAVAILABLE=3,
            MAINTENANCE=4, RATE_LIMITED=5, TOO_LARGE=6, REJECTED=7, CONFLICT=8, CONFIG=10,
            SUMMARY_SENT=11, WAIT_WIFI=12, F_DUPLICATE=1, F_MAYBE=2, PREPARE=9;
    /**
     * Connect and read timeout for each request, and the number of reply body bytes that
     * urlConnection keeps.
     */
    private static final int TIMEOUT_MS=15000, MAX_REPLY=16384;
    /**
     * Metadata keys in the order they are written; RULE and FALLBACK are indexed in parallel with
     * this array.
     */
    private static final String[] META={"app_version","build","locale","model","os_version",
            "source_revision"};
    /**
     * Each value must fully match its pattern, or it is replaced by FALLBACK. The model rule
     * accepts only the literal "unknown", and os_version needs at least one dot, so a bare "14"
     * falls back to "0.0".
     */
    private static final String[] RULE={"[A-Za-z0-9.+_-]{1,64}","[A-Za-z0-9.+_-]{1,64}",
            "[A-Za-z0-9_-]{1,24}","unknown","[0-9]{1,3}(?:\\.[0-9]{1,3}){1,3}",
            "[0-9a-f]{7,40}|unknown"};
    private static final String[] FALLBACK={"unknown","unknown","und","unknown","0.0","unknown"};
    /**
     * Multiline, case-insensitive pattern matching a whole line that contains any of the keywords,
     * so scrubUpload replaces the entire line and not just the keyword.
     */
    private static final Pattern SECRET_LINE=Pattern.compile("(?im)^.*(?:authorization|bearer\\s|cookie"
            +"|private[ _-]?key|passw(?:or)?d|secret|(?:device|host|reader|operator|access|refresh)[ _-]?token"
            +"|ticket\\s*[:=]|-----BEGIN).*$");
    private static final SecureRandom RNG=new SecureRandom();
    /**
     * URL-safe Base64 with no padding characters, so encoded values can sit inside JSON strings
     * without escaping.
     */
    static String b64(byte[] bytes){return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);}
    /**
     * Two lowercase hex digits per byte, so the 16 random bytes from newId become the 32-character
     * ids checked by load and loadSummary.
     */
    static String hex(byte[] bytes){var sb=new StringBuilder();
        for(byte item:bytes) sb.append(String.format("%02x",item));return sb.toString();}
    /**
     * Every Java platform must provide SHA-256, so the checked exception is turned into an
     * unchecked one.
     */
    private static byte[] sha256(byte[] bytes){try{return MessageDigest.getInstance("SHA-256").digest(bytes);}
        catch(NoSuchAlgorithmException e){throw new IllegalStateException(e);}}
    /**
     * Newline-separated signing input: a fixed tag, the challenge, the upload id, and the hex
     * SHA-256 of the exact payload bytes. Changing any single byte of the payload therefore
     * invalidates the signature.
     */
    static byte[] transcript(String challenge,String id,byte[] payload){
        return("D2R-DIAGNOSTICS-V1\n"+challenge+"\n"+id+"\n"+hex(sha256(payload))+"\n")
                .getBytes(StandardCharsets.UTF_8);
    }
    /** Minimal JSON string encoding; other control characters collapse to '?'. */
    static String jsonString(String s){var out=new StringBuilder("\"");
        // Characters other than these escapes pass through unchanged, including non-ASCII text,
        // which is encoded as UTF-8 later by the callers.
        for(int i=0;i<s.length();i++){char c=s.charAt(i);
            switch(c){case'"':out.append("\\\"");break;case'\\':out.append("\\\\");break;
                case'\n':out.append("\\n");break;case'\r':out.append("\\r");break;
                case'\t':out.append("\\t");break;
                default:out.append(c<0x20||c==0x7F?'?':c);}}
        return out.append('"').toString();
    }
    /**
     * Pulls the first value for a key out of a reply body without a JSON parser. A string value
     * returns its contents (group 2), while an integer, true or false returns the raw token (group
     * 1). A string holding a quote or backslash does not match at that spot.
     */
    static String field(byte[] body,String name){
        var matcher=Pattern.compile("\""+Pattern.quote(name)
                +"\"\\s*:\\s*(\"([^\"\\\\]*)\"|-?[0-9]+|true|false)")
                .matcher(new String(body,StandardCharsets.UTF_8));
        if(!matcher.find()) return null;
        return matcher.group(2)!=null?matcher.group(2):matcher.group(1);
    }
    /**
     * The key order log, metadata, schema is fixed, so the log is always the first value. logOf
     * and withLog depend on this layout.
     */
    static byte[] payload(Map<String,String> metadata,String log){
        var json=new StringBuilder("{\"log\":").append(jsonString(log)).append(",\"metadata\":{");
        // A missing key reads as the empty string; no rule accepts it, so it also takes the
        // fallback.
        for(int i=0;i<META.length;i++){var raw=metadata.getOrDefault(META[i],"");
            if(!raw.matches(RULE[i])) raw=FALLBACK[i];
            if(i>0)json.append(',');json.append('"').append(META[i]).append("\":").append(jsonString(raw));
        }
        return json.append("},\"schema\":1}").toString().getBytes(StandardCharsets.UTF_8);
    }
    /** Recover the log field of a canonical payload (prefix/suffix is fixed). */
    static String logOf(byte[] payload){
        var json=new String(payload,StandardCharsets.UTF_8);
        int start=json.indexOf("\"log\":\""),end=json.indexOf("\",\"metadata\":",start);
        // The prefix must sit at the very start of the text, at index 0 or 1; a canonical payload
        // has it at 1, just after the opening brace.
        if(start!=0&&start!=1||end<0) return null;
        // Skips the 7 characters of the log key prefix, then reverses the escapes that jsonString
        // produced. Control characters that were collapsed to '?' stay as '?'.
        return Pattern.compile("\\\\([nrt\"\\\\])").matcher(json.substring(start+7,end)).replaceAll(m->Matcher.quoteReplacement(
                m.group(1).equals("n")?"\n":m.group(1).equals("r")?"\r":m.group(1).equals("t")?"\t":m.group(1)));
    }
    /**
     * Cuts a long log by UTF-8 byte count, keeping its head and tail around a marker. With limit
     * 262144, the head is min(16384, 131072) = 16384 bytes and the tail is the limit minus the
     * head minus the marker's byte length.
     */
    static String trim(String log,int limit){
        var raw=log.getBytes(StandardCharsets.UTF_8); if(raw.length<=limit) return log;
        // Keeping the head to at most half the limit leaves room for the tail even when the limit
        // is small.
        int head=Math.min(HEAD_KEEP,limit/2);
        var marker="\n\n===== （中间已省略 | middle omitted）=====\n\n";
        int tail=Math.max(0,limit-head-marker.getBytes(StandardCharsets.UTF_8).length);
        return new StringBuilder(new String(raw,0,head,StandardCharsets.UTF_8)).append(marker)
                .append(new String(raw,raw.length-tail,tail,StandardCharsets.UTF_8)).toString();
    }
    /** Redacts sensitive lines, URLs and IP addresses. */
    static String scrubUpload(String text){
        // Line redaction runs first, then URLs, so an address inside a URL is already replaced as
        // part of <url> before the IP patterns run.
        var out=SECRET_LINE.matcher(text).replaceAll("<sensitive-line-redacted>");
        out=Pattern.compile("(?i)[a-z][a-z0-9+.-]*://[^\\s<>\"']+").matcher(out).replaceAll("<url>");
        // The lookarounds reject digit runs next to other digits or dots, so a dotted quad inside
        // a longer version string such as 1.2.3.4.5 is left alone.
        out=Pattern.compile("(?<![0-9.])(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(?![0-9.])").matcher(out).replaceAll("<ip>");
        // Three alternatives cover full IPv6 forms (4 to 8 groups), forms with :: followed by
        // groups, and forms ending in ::. Surrounding word characters or colons block a match.
        out=Pattern.compile("(?i)(?<![0-9A-Za-z:])(?:(?:[0-9a-f]{1,4}:){3,7}[0-9a-f]{1,4}"
                +"|(?:[0-9a-f]{1,4}(?::[0-9a-f]{1,4})*)?::[0-9a-f]{1,4}(?::[0-9a-f]{1,4})*"
                +"|[0-9a-f]{1,4}(?::[0-9a-f]{1,4})*::)(?![0-9A-Za-z:])").matcher(out).replaceAll("<ip>");
        return out;
    }
    /** Rebuild a log with a replacement first line. */
    static String withFirstLine(String log,String first){
        // With no newline the whole log counts as the first line, so the result is just the
        // replacement text.
        int nl=log.indexOf('\n');
        return first+(nl>=0?log.substring(nl):"");
    }
    /** Swap the log inside a canonical payload, preserving metadata bytes. */
    static byte[] withLog(byte[] payload,String newLog){
        var json=new String(payload,StandardCharsets.UTF_8);
        int metaStart=json.indexOf("\",\"metadata\":");
        // metaStart+1 skips the closing quote of the old log, so the text kept starts at the
        // comma.
        return("{\"log\":"+jsonString(newLog)+json.substring(metaStart+1))
                .getBytes(StandardCharsets.UTF_8);
    }
    /** Derive a small summary report from the head of the full log. */
    static Report makeSummary(Report full){
        // Returns null when the payload is not in canonical form; attempt then reports PREPARE
        // with detail "summary".
        String log=logOf(full.payload);
        if(log==null) return null;
        var bytes=log.getBytes(StandardCharsets.UTF_8);
        // Backs up from the 15 KiB mark to just after the last newline. For example, with a
        // 40000-byte log whose last newline before byte 15360 is at index 14999, cut becomes
        // 15000.
        int cut=Math.min(bytes.length,15*1024);
        while(cut>0&&bytes[cut-1]!='\n') cut--;
        if(cut==0) cut=Math.min(bytes.length,1024);  // no line break: keep a fixed-size head
        // The first line is replaced by the summary header. The new id means the server sees a
        // separate upload from the full report.
        var head=withFirstLine(new String(bytes,0,cut,StandardCharsets.UTF_8),
                "D2R Mobile Plus crash report (automatic, summary)");
        return new Report(newId(),withLog(full.payload,head),false);
    }
    /**
     * Read failures count as not done, so a summary may be sent again rather than skipped.
     */
    static boolean summaryDone(File dir){
        try{var idFile=new File(dir,"dm_crash_report.summary.id");
            return idFile.isFile()&&new String(Files.readAllBytes(idFile.toPath()),
                    StandardCharsets.UTF_8).contains("done=1");
        }catch(IOException e){return false;}
    }
    /**
     * Rewrites only the id file and adds done=1. A later saveSummary writes the id without done=1
     * and so clears the mark.
     */
    private static void markSummaryDone(File dir,Report s){
        try{writeAtomic(new File(dir,"dm_crash_report.summary.id"),
                (s.id+"\nmaybe=0\ndone=1\n").getBytes(StandardCharsets.UTF_8));
        }catch(IOException ignored){}
    }
    /**
     * Returns null when either file is absent, unreadable, or the id line is not 32 lowercase hex
     * characters.
     */
    private static Report loadSummary(File dir){
        try{var payloadFile=new File(dir,"dm_crash_report.summary.payload");
            var idFile=new File(dir,"dm_crash_report.summary.id");
            if(!payloadFile.isFile()||!idFile.isFile()) return null;
            var lines=new String(Files.readAllBytes(idFile.toPath()),
                    StandardCharsets.UTF_8).split("\n");
            // An empty id file splits into one empty element, so lines[0] exists and fails this
            // check.
            if(!lines[0].matches("[0-9a-f]{32}")) return null;
            return new Report(lines[0],Files.readAllBytes(payloadFile.toPath()),false);
        }catch(IOException e){return null;}
    }
    /**
     * The payload is written before its id file, and each write replaces its file in one step.
     * Errors are ignored, so a failed save leaves the earlier files in place.
     */
    private static void saveSummary(File dir,Report s){
        try{writeAtomic(new File(dir,"dm_crash_report.summary.payload"),s.payload);
            writeAtomic(new File(dir,"dm_crash_report.summary.id"),
                    (s.id+"\nmaybe=0\n").getBytes(StandardCharsets.UTF_8));
        }catch(IOException ignored){}
    }
    /**
     * Writes to a ".tmp" sibling and then moves it over the target, so readers see the old bytes
     * or the new bytes, never a partial file. If the file system cannot move atomically, the move
     * throws IOException.
     */
    private static void writeAtomic(File file,byte[] bytes) throws IOException{
        var temp=new File(file.getPath()+".tmp");
        Files.write(temp.toPath(),bytes);
        Files.move(temp.toPath(),file.toPath(),StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
    /**
     * The second line "maybe=1" restores the flag meaning an earlier send may have reached the
     * server; any other value, or no second line, means false.
     */
    static Report load(File dir){
        try{var payloadFile=new File(dir,"dm_crash_report.payload");
            var idFile=new File(dir,"dm_crash_report.id");
            if(!payloadFile.isFile()||!idFile.isFile()) return null;
            var lines=new String(Files.readAllBytes(idFile.toPath()),StandardCharsets.UTF_8).split("\n");
            if(!lines[0].matches("[0-9a-f]{32}")) return null;
            return new Report(lines[0],Files.readAllBytes(payloadFile.toPath()),
                    lines.length>1&&lines[1].equals("maybe=1"));
        }catch(IOException ignored){return null;}
    }
    /**
     * Each call rewrites both files, so setting report.maybe and calling save is how the flag is
     * persisted.
     */
    static void save(File dir,Report report){
        try{writeAtomic(new File(dir,"dm_crash_report.payload"),report.payload);
            writeAtomic(new File(dir,"dm_crash_report.id"),
                    (report.id+"\nmaybe="+(report.maybe?1:0)+"\n").getBytes(StandardCharsets.UTF_8));
        }catch(IOException ignored){}
    }
    static String newId(){var bytes=new byte[16];RNG.nextBytes(bytes);return hex(bytes);}
    /**
     * Returns the 32-byte signing seed, creating it on first use. An existing file that is not
     * exactly 32 bytes, or is a symbolic link, is rejected with "key_file_unsafe" rather than
     * read.
     */
    static byte[] loadOrCreateSeed(File file) throws IOException{
        if(file.isFile()){
            if(file.length()!=32||Files.isSymbolicLink(file.toPath())) throw new IOException("key_file_unsafe");
            return Files.readAllBytes(file.toPath());
        }
        var seed=new byte[32];RNG.nextBytes(seed);
        var temp=new File(file.getPath()+".tmp");
        // createFile fails if the temp file already exists, so a leftover from an interrupted run
        // is removed first.
        Files.deleteIfExists(temp.toPath());
        // The file is created owner read/write only before any secret bytes are written, so the
        // seed is never on disk with wider permissions. On a file system without POSIX attributes,
        // this call throws.
        Files.createFile(temp.toPath(),PosixFilePermissions.asFileAttribute(
                PosixFilePermissions.fromString("rw-------")));
        Files.write(temp.toPath(),seed);
        Files.move(temp.toPath(),file.toPath(),StandardCopyOption.ATOMIC_MOVE);
        return seed;
    }
    /** Returns the first 200 reply of at most 4096 bytes from the given URLs, or null. */
    static byte[] fetchManifest(List<String> urls,CommunityFetch.Http http){
        for(var url:urls){try{
            var reply=http.get(url);
            if(reply.code==HttpURLConnection.HTTP_OK&&reply.body.length<=4096) return reply.body;
        }catch(IOException ignored){}}
        return null;
    }
    interface Collect{String text()throws IOException;}
    /**
     * Does nothing if a report is already stored, so a report that was saved or marked maybe keeps
     * its id and bytes. A null collection result also leaves nothing saved.
     */
    static void prepare(File dir,Map<String,String> metadata,Collect collect)throws IOException{
        if(load(dir)!=null) return;
        String raw=collect.text();
        if(raw==null) return;
        // The trimmed log can still grow past PACK_LIMIT once JSON escaping and metadata are
        // added, so the limit shrinks by a quarter each round (262144, 196608, 147456, and so on).
        // Below 2048 the loop stops without saving, and the caller then sees no report.
        int limit=PACK_LIMIT;
        while(limit>=2048){
            byte[] payload=payload(metadata,trim(raw,limit));
            if(payload.length<=PACK_LIMIT){save(dir,new Report(newId(),payload,false));return;}
            limit=limit*3/4;
        }
    }
    static final class Response{
        final int code; final byte[] body; final int retryAfter;
        Response(int code,byte[] body,int retryAfter){this.code=code;this.body=body;this.retryAfter=retryAfter;}
    }
    /**
     * maybe is the one mutable field. It becomes true once a send might have been received, and
     * send persists it through the Saver.
     */
    static final class Report{
        final String id; final byte[] payload; boolean maybe;
        Report(String id,byte[] payload,boolean maybe){this.id=id;this.payload=payload;this.maybe=maybe;}
    }
    static final class Result{
        final int outcome; final String detail; final int flags; final int retryAfter;
        final long expiresAt; final int retention;
        /**
         * Failure results carry no expiry or retention; only the OK path in send fills those in.
         */
        Result(int outcome,String detail,int flags,int retryAfter){
            this(outcome,detail,flags,retryAfter,0,0);
        }
        Result(int outcome,String detail,int flags,int retryAfter,long expiresAt,int retention){
            this.outcome=outcome;this.detail=detail;this.flags=flags;this.retryAfter=retryAfter;
            this.expiresAt=expiresAt;this.retention=retention;
        }
    }
    interface Http{Response send(String method,String path,byte[] body)throws IOException;}
    interface Saver{void save(Report current);}
    /**
     * Names the failures that happen before any request bytes can reach the server (DNS, connect,
     * TLS). Null means delivery is uncertain.
     */
    private static String notSent(IOException e){
        if(e instanceof UnknownHostException) return "dns";
        if(e instanceof ConnectException) return "connect";
        if(e instanceof SSLException) return "tls";
        return null;
    }
    /**
     * For a report already marked maybe, a plain UNAVAILABLE becomes UNCONFIRMED and F_MAYBE is
     * set. Otherwise the outcome is left as given; with a null report, maybe is false.
     */
    private static Result fail(int outcome,String detail,Report report,int retryAfter){
        boolean maybe=report!=null&&report.maybe;
        if(maybe&&outcome==UNAVAILABLE) outcome=UNCONFIRMED;
        return new Result(outcome,detail,maybe?F_MAYBE:0,retryAfter);
    }
    /**
     * Uses the server's "error" field only if it is a lowercase token of 1 to 64 characters;
     * otherwise the caller's fallback, such as "http_502", is used.
     */
    private static String errorCodeOf(Response reply,String fallback){
        String value=field(reply.body,"error");
        return value!=null&&value.matches("[a-z0-9_]{1,64}")?value:fallback;
    }
    /**
     * The header value wins, and the body's retry_after field is used only when the header gave
     * nothing. Zero or missing means 60 seconds, and values are capped at 3600: a body value of
     * 7200 gives 3600.
     */
    private static int retryAfter(Response reply){
        int retry=reply.retryAfter;
        if(retry<=0){
            String value=field(reply.body,"retry_after");
            if(value!=null&&value.matches("[0-9]{1,6}")) retry=Integer.parseInt(value);
        }
        return retry<=0?60:Math.min(retry,3600);
    }
    static Result attempt(File dir,Http http,byte[] seed,Map<String,String> metadata,Collect collect){
        return attempt(dir,http,seed,metadata,collect,false);
    }
    /** With `summaryOnly`, sends the small summary report instead of the full one. */
    static Result attempt(File dir,Http http,byte[] seed,Map<String,String> metadata,Collect collect,boolean summaryOnly){
        try{prepare(dir,metadata,collect);}catch(IOException e){return fail(PREPARE,"collect",null,0);}
        Report report=load(dir);
        if(report==null) return fail(PREPARE,"collect",null,0);
        if(summaryOnly){
            // Once the summary is done, or the full report may already have been delivered, only a
            // full send remains; the result asks the caller to wait.
            if(summaryDone(dir)||report.maybe) return new Result(WAIT_WIFI,"wifi",0,0);
            Report summary=loadSummary(dir);
            // The summary is saved before sending so a retry reuses the same id and bytes.
            if(summary==null){summary=makeSummary(report);
                if(summary==null) return fail(PREPARE,"summary",null,0);
                saveSummary(dir,summary);}
            // The summary goes through the same send flow with its own Saver, so shrinking or
            // maybe-marking changes the summary files and not the full report.
            Result result=send(http,seed,metadata,summary,null,
                    current->saveSummary(dir,current),"summary");
            if(result.outcome==OK){markSummaryDone(dir,summary);
                return new Result(SUMMARY_SENT,result.detail,result.flags,0);}
            return result;
        }
        // Full path: the header line says "full" and references the summary already sent, if any.
        // A report marked maybe=1 is left byte-identical.
        if(!report.maybe){
            // loadSummary can still return null here if its files are gone, in which case no
            // summary_of reference is added.
            Report summary=summaryDone(dir)?loadSummary(dir):null;
            String log=logOf(report.payload);
            if(log!=null){
                byte[] rebuilt=withLog(report.payload,withFirstLine(log,
                        "D2R Mobile Plus crash report (automatic, full)"
                        +(summary!=null?" summary_of="+summary.id:"")));
                // The report is saved only when the header line actually changes; the id is kept
                // because the report has not been sent in this new form yet.
                if(!Arrays.equals(rebuilt,report.payload)){
                    report=new Report(report.id,rebuilt,false);
                    save(dir,report);
                }
            }
        }
        return send(http,seed,metadata,report,collect,
                current->save(dir,current),"full");
    }
    /** Manual path: sends the stored full crash report. */
    static Result attemptManual(File dir,Http http,byte[] seed,Map<String,String> metadata,Collect collect){
        // Unlike the automatic full path, the stored payload is sent exactly as saved, with no
        // header rewrite.
        try{prepare(dir,metadata,collect);}catch(IOException e){return fail(PREPARE,"collect",null,0);}
        Report report=load(dir);
        if(report==null) return fail(PREPARE,"collect",null,0);
        return send(http,seed,metadata,report,collect,
                current->save(dir,current),"manual");
    }
    /**
     * The summary files go with the full report, so the next crash gets a summary of its own.
     */
    static void clear(File dir){
        for(String name:new String[]{"dm_crash_report.payload","dm_crash_report.id",
                "dm_crash_report.summary.payload","dm_crash_report.summary.id"})
            new File(dir,name).delete();
    }
    /**
     * Each loop pass fetches a new challenge, fits the payload to the limit, signs, and posts.
     * Passes repeat only for one challenge_rejected retry or up to three 413 shrinks; every other
     * reply returns.
     */
    private static Result send(Http http,byte[] seed,Map<String,String> metadata,
                               Report current,Collect collect,Saver saver,String stage){
        try{
            // allowed holds the local cap that 413 replies lower; shrinks counts those reductions.
            int allowed=PACK_LIMIT, shrinks=0;
            for(boolean retried=false;;){
            Response challengeReply;
            try{
                challengeReply=http.send("GET","challenge",null);
            }catch(IOException e){
                String notSent=notSent(e);
                return fail(UNAVAILABLE,notSent==null?"network":notSent,current,0);
            }
            // A failure to get a challenge means nothing was posted, so none of these branches
            // marks the report maybe.
            if(challengeReply.code!=HttpURLConnection.HTTP_OK){
                int code=challengeReply.code;
                if(code==429) return fail(RATE_LIMITED,errorCodeOf(challengeReply,"rate_limited"),current,retryAfter(challengeReply));
                if(code==503&&"diagnostic_maintenance".equals(field(challengeReply.body,"error")))
                    return fail(MAINTENANCE,"diagnostic_maintenance",current,retryAfter(challengeReply));
                return code>=500?fail(UNAVAILABLE,errorCodeOf(challengeReply,"http_"+code),current,retryAfter(challengeReply))
                        :fail(REJECTED,errorCodeOf(challengeReply,"http_"+code),current,0);
            }
            String challenge=field(challengeReply.body,"challenge");
            String maxPayloadText=field(challengeReply.body,"max_payload_bytes");
            // 43 characters is the unpadded base64url length of 32 bytes. The pattern also ensures
            // the challenge can be placed in the request JSON without escaping.
            if(challenge==null||!challenge.matches("[A-Za-z0-9_-]{43}")||maxPayloadText==null||
                    !maxPayloadText.matches("[0-9]{4,9}")) return fail(UNAVAILABLE,"bad_challenge",current,0);
            // For example, a server limit of 500000 with allowed still at 262144 gives a limit of
            // 262144.
            int limit=Math.min(Integer.parseInt(maxPayloadText),allowed);
            String retentionText=field(challengeReply.body,"retention_days");
            int retentionDays=retentionText!=null&&retentionText.matches("[0-9]{1,3}")
                    ?Integer.parseInt(retentionText):0;
            if(current==null||current.payload.length>limit){
                // A report that may already have been received must not change its bytes.
                if(current!=null&&current.maybe) return fail(TOO_LARGE,"limit_shrank",current,0);
                // Trim the log until the payload fits the advertised limit.
                String shrinkLog=logOf(current.payload);
                if(shrinkLog==null) return fail(PREPARE,"collect",current,0);
                Report reduced=null;
                // Same shrink-by-a-quarter loop as prepare, but bounded by the server's limit. The
                // rebuilt report gets a new id because its bytes differ from anything sent before.
                for(int cut=limit;cut>=2048;cut=cut*3/4){
                    byte[] candidate=payload(metadata,trim(shrinkLog,cut));
                    if(candidate.length<=limit){reduced=new Report(newId(),candidate,false);break;}
                }
                // The report passed is null, so the result never carries F_MAYBE.
                if(reduced==null) return fail(TOO_LARGE,"local_limit",null,0);
                current=reduced;
                saver.save(current);
            }
            // The signature binds the challenge, the id and the payload hash, so the server can
            // check all three against the public key sent with it.
            byte[] signature=Ed25519Lite.sign(seed,transcript(challenge,current.id,current.payload));
            byte[] requestBody=("{\"challenge\":\""+challenge+"\",\"payload\":\""+b64(current.payload)+"\","
                    +"\"public_key\":\""+b64(Ed25519Lite.publicKey(seed))+"\",\"signature\":\""+b64(signature)
                    +"\",\"upload_id\":\""+current.id+"\"}").getBytes(StandardCharsets.UTF_8);
            Response reply;
            try{
                reply=http.send("POST","reports",requestBody);
            }catch(IOException e){
                // DNS, connect and TLS failures keep the report retryable;
                // anything else is ambiguous and becomes maybe=1.
                String notSent=notSent(e);
                if(notSent!=null) return fail(UNAVAILABLE,notSent,current,0);
                // The request may have been fully delivered, so the flag is saved before
                // returning; later passes then refuse to change these bytes.
                current.maybe=true;saver.save(current);
                return fail(UNCONFIRMED,e instanceof SocketTimeoutException?"timeout":"response_lost",current,0);
            }
            // A receipt needs a 32-hex report_id and a duplicate field. A 2xx without them cannot
            // confirm acceptance, so it is treated as uncertain.
            if(reply.code==HttpURLConnection.HTTP_OK||reply.code==HttpURLConnection.HTTP_CREATED){
                String reportId=field(reply.body,"report_id"), duplicate=field(reply.body,"duplicate");
                if(reportId==null||!reportId.matches("[0-9a-f]{32}")||duplicate==null){
                    current.maybe=true;saver.save(current);
                    return fail(UNCONFIRMED,"bad_receipt",current,0);
                }
                String expiresText=field(reply.body,"expires_at");
                // duplicate equal to "true" sets F_DUPLICATE. expires_at is used only when it is 1
                // to 12 digits, otherwise 0. Retention comes from the challenge reply.
                return new Result(OK,reportId,"true".equals(duplicate)?F_DUPLICATE:0,0,
                        expiresText!=null&&expiresText.matches("[0-9]{1,12}")?Long.parseLong(expiresText):0L,
                        retentionDays);
            }
            String errorCode=errorCodeOf(reply,"http_"+reply.code);
            // One retry with a fresh challenge; a second rejection falls through to REJECTED.
            if(reply.code==HttpURLConnection.HTTP_FORBIDDEN&&errorCode.equals("challenge_rejected")&&!retried){
                retried=true;
                continue;
            }
            if(reply.code==HttpURLConnection.HTTP_ENTITY_TOO_LARGE){
                // A report marked maybe=1 is never shrunk after a 413.
                if(shrinks<3&&!current.maybe&&current.payload.length/2>=4096){
                    shrinks++; allowed=current.payload.length/2; continue;
                }
                return fail(TOO_LARGE,errorCode,current,0);
            }
            if(reply.code==HttpURLConnection.HTTP_CONFLICT&&errorCode.equals("upload_conflict"))
                return fail(CONFLICT,errorCode,current,0);
            if(reply.code==429) return fail(RATE_LIMITED,errorCode,current,retryAfter(reply));
            if(reply.code==503&&errorCode.equals("diagnostic_maintenance"))
                return fail(MAINTENANCE,errorCode,current,retryAfter(reply));
            // A 503 with an explicit error field counts as a refusal that did not store the
            // report, so it stays retryable. Other 5xx replies may have stored it and are marked
            // maybe below.
            if(reply.code==503&&field(reply.body,"error")!=null) return fail(UNAVAILABLE,errorCode,current,retryAfter(reply));
            if(reply.code>=500){
                current.maybe=true;saver.save(current);
                return fail(UNCONFIRMED,errorCode,current,0);
            }
            return fail(REJECTED,errorCode,current,0);
            }
        }catch(RuntimeException e){
            // Corrupt report data maps to a failure instead of an exception.
            return fail(PREPARE,stage,current,0);
        }
    }

    /** Accepts https origins, and http://127.0.0.1 only when allowLoopback is set. */
    static boolean validOrigin(String origin,boolean allowLoopback){
        return origin!=null&&(origin.matches("https://[A-Za-z0-9.-]+(:[0-9]{1,5})?/?")
                ||(allowLoopback&&origin.matches("http://127\\.0\\.0\\.1(:[0-9]{1,5})?/?")));
    }

    /** HttpURLConnection-backed transport under a path prefix, with capped reads; never follows redirects.
     *  The status is surfaced as the HTTP code. */
    static Http urlConnection(String baseUrl,String userAgent,String pathPrefix){
        String base=baseUrl.endsWith("/")?baseUrl+pathPrefix:baseUrl+"/"+pathPrefix;
        return (method,path,body)->{
            var connection=(HttpURLConnection)new URL(base+path).openConnection();
            try{
                // With redirects off, a 3xx reply reaches send as its own code and falls into the
                // rejection branches.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setRequestMethod(method);
                connection.setRequestProperty("User-Agent",userAgent);
                connection.setRequestProperty("Accept","application/json");
                if(body!=null){
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type","application/json");
                    // Fixed-length streaming sends the exact body length and avoids buffering the
                    // body again.
                    connection.setFixedLengthStreamingMode(body.length);
                    try(var output=connection.getOutputStream()){output.write(body);}
                }
                int code=connection.getResponseCode();
                // Error replies (400 and up) are read from the error stream so their JSON error
                // field is still available; that stream can be null.
                InputStream stream=code<400?connection.getInputStream():connection.getErrorStream();
                var output=new ByteArrayOutputStream();
                if(stream!=null){try(stream){
                    byte[] buffer=new byte[1024]; int read;
                    // Reading stops once MAX_REPLY bytes are kept, and the last chunk is clipped
                    // to fit, so the body never exceeds 16384 bytes.
                    while((read=stream.read(buffer))>0&&output.size()<MAX_REPLY)
                        output.write(buffer,0,Math.min(read,MAX_REPLY-output.size()));
                }}
                int retryAfter=0;
                String header=connection.getHeaderField("Retry-After");
                // Only the delta-seconds form of Retry-After is parsed; a date value leaves 0, and
                // retryAfter() then looks at the body.
                if(header!=null&&header.trim().matches("[0-9]{1,6}")) retryAfter=Integer.parseInt(header.trim());
                return new Response(code,output.toByteArray(),retryAfter);
            }finally{connection.disconnect();}
        };
    }

    static Http urlConnection(String baseUrl,String userAgent){
        return urlConnection(baseUrl,userAgent,"diagnostics/v1/");
    }

    /** Builds upload metadata; the model is always reported as unknown. */
    static Map<String,String> metadata(String version,String build,String revision,
                                       String androidRelease,String locale){
        var map=new LinkedHashMap<String,String>();
        map.put("app_version",version);
        map.put("build",build);
        map.put("model","unknown");
        map.put("locale",locale);
        // A bare major version such as "14" becomes "14.0" so it passes the os_version rule
        // instead of falling back to "0.0"; "14.1" is kept as is.
        map.put("os_version",androidRelease!=null&&androidRelease.matches("[0-9]{1,3}")
                ?androidRelease+".0":androidRelease);
        // Takes the first standalone run of 7 to 40 lowercase hex characters: "abc1234 (dirty)"
        // gives "abc1234", and no match gives "unknown".
        var matcher=Pattern.compile("\\b[0-9a-f]{7,40}\\b").matcher(revision==null?"":revision);
        map.put("source_revision",matcher.find()?matcher.group():"unknown");
        return map;
    }
}
