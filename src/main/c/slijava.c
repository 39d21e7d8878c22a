/* slijava: the JNI library behind sli.SLI. Each native SLI_* call is handed on to the
   same-named static method of licensing.SLI, without the SLI_ prefix. */
#include <stdarg.h>
#include <jni.h>

static jint
call_sli(JNIEnv *env, const char *name, const char *sig, ...)
{
  jclass cls = (*env)->FindClass(env, "licensing/SLI");
  jmethodID mid;
  va_list args;
  jint ret;

  if (cls == NULL || (mid = (*env)->GetStaticMethodID(env, cls, name, sig)) == NULL)
    return 0;	/* the pending exception is thrown on return to Java */
  va_start(args, sig);
  ret = (*env)->CallStaticIntMethodV(env, cls, mid, args);
  va_end(args);
  return ret;
}

JNIEXPORT jint JNICALL
Java_sli_SLI_SLI_1Auth_1Feats(JNIEnv *env, jclass cls, jint auth_feats, jobjectArray lic_oid)
{
  return call_sli(env, "Auth_Feats", "(I[Ljava/lang/String;)I", auth_feats, lic_oid);
}

JNIEXPORT jint JNICALL
Java_sli_SLI_SLI_1Checkin(JNIEnv *env, jclass cls, jint msg_level, jstring feature)
{
  return call_sli(env, "Checkin", "(ILjava/lang/String;)I", msg_level, feature);
}

JNIEXPORT jint JNICALL
Java_sli_SLI_SLI_1Checkout(JNIEnv *env, jclass cls, jint msg_level, jint num_licenses, jstring feature, jstring slipath, jobjectArray lic_oid)
{
  return call_sli(env, "Checkout", "(IILjava/lang/String;Ljava/lang/String;[Ljava/lang/String;)I", msg_level, num_licenses, feature, slipath, lic_oid);
}

JNIEXPORT jint JNICALL
Java_sli_SLI_SLI_1Errtext(JNIEnv *env, jclass cls, jint err_code, jobjectArray msgbuf)
{
  return call_sli(env, "Errtext", "(I[Ljava/lang/String;)I", err_code, msgbuf);
}

JNIEXPORT jint JNICALL
Java_sli_SLI_SLI_1Expire_1Days(JNIEnv *env, jclass cls, jstring feature, jobjectArray lic_oid)
{
  return call_sli(env, "Expire_Days", "(Ljava/lang/String;[Ljava/lang/String;)I", feature, lic_oid);
}

JNIEXPORT jint JNICALL
Java_sli_SLI_SLI_1Feat_1List(JNIEnv *env, jclass cls, jobjectArray lic_oid)
{
  return call_sli(env, "Feat_List", "([Ljava/lang/String;)I", lic_oid);
}

JNIEXPORT jint JNICALL
Java_sli_SLI_SLI_1Init(JNIEnv *env, jclass cls, jstring path)
{
  return call_sli(env, "Init", "(Ljava/lang/String;)I", path);
}

JNIEXPORT jint JNICALL
Java_sli_SLI_SLI_1Log(JNIEnv *env, jclass cls, jstring msg)
{
  return call_sli(env, "Log", "(Ljava/lang/String;)I", msg);
}

JNIEXPORT jint JNICALL
Java_sli_SLI_SLI_1Next_1Conf(JNIEnv *env, jclass cls, jstring current, jint incr, jobjectArray lic_oid)
{
  return call_sli(env, "Next_Conf", "(Ljava/lang/String;I[Ljava/lang/String;)I", current, incr, lic_oid);
}

JNIEXPORT jint JNICALL
Java_sli_SLI_SLI_1Userlist(JNIEnv *env, jclass cls, jstring feature, jobjectArray lic_oid)
{
  return call_sli(env, "Userlist", "(Ljava/lang/String;[Ljava/lang/String;)I", feature, lic_oid);
}

JNIEXPORT jint JNICALL
Java_sli_SLI_SLI_1Terminate(JNIEnv *env, jclass cls)
{
  return call_sli(env, "Terminate", "()I");
}
