/*
 * Stand-in for the native game engine: its side of the Java `native` methods. Each function hands
 * its name and arguments to com.telvinix.sf.Engine.record(String, Object[]), which records the
 * call (e.g. "OnFail(item1, 3)") and prints it. To add a native method, write one more function
 * below that builds its argument array and calls record().
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux engine.c -o libengine.so
 */
#include <jni.h>

/* FindClass from within a native method resolves through the loader of the method's class. */
static void record(JNIEnv *env, const char *name, jsize argc, const jobject *argv)
{
    jclass objectClass = (*env)->FindClass(env, "java/lang/Object");
    jclass engine = (*env)->FindClass(env, "com/telvinix/sf/Engine");
    if (objectClass == NULL || engine == NULL)
        return;
    jobjectArray args = (*env)->NewObjectArray(env, argc, objectClass, NULL);
    for (jsize i = 0; i < argc; i++)
        (*env)->SetObjectArrayElement(env, args, i, argv[i]);
    jmethodID recordMethod = (*env)->GetStaticMethodID(env, engine, "record",
            "(Ljava/lang/String;[Ljava/lang/Object;)V");
    if (recordMethod == NULL)
        return;
    (*env)->CallStaticVoidMethod(env, engine, recordMethod, (*env)->NewStringUTF(env, name), args);
}

static jobject boxInt(JNIEnv *env, jint value)
{
    jclass integerClass = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, integerClass, "valueOf", "(I)Ljava/lang/Integer;");
    return (*env)->CallStaticObjectMethod(env, integerClass, valueOf, value);
}

/* com.telvinix.purchase.manager.PurchaseManager */

JNIEXPORT void JNICALL Java_com_telvinix_purchase_manager_PurchaseManager_OnCustomBillingResponse(
        JNIEnv *env, jclass cls, jobject params)
{
    jobject args[] = { params };
    record(env, "OnCustomBillingResponse", 1, args);
}

JNIEXPORT void JNICALL Java_com_telvinix_purchase_manager_PurchaseManager_OnSuccessfull(
        JNIEnv *env, jclass cls, jstring purchaseId)
{
    jobject args[] = { purchaseId };
    record(env, "OnSuccessfull", 1, args);
}

JNIEXPORT void JNICALL Java_com_telvinix_purchase_manager_PurchaseManager_OnFail(
        JNIEnv *env, jclass cls, jstring purchaseId, jint error)
{
    jobject args[] = { purchaseId, boxInt(env, error) };
    record(env, "OnFail", 2, args);
}

JNIEXPORT void JNICALL Java_com_telvinix_purchase_manager_PurchaseManager_OnAlreadyPurchased(
        JNIEnv *env, jclass cls, jstring purchaseId)
{
    jobject args[] = { purchaseId };
    record(env, "OnAlreadyPurchased", 1, args);
}

JNIEXPORT void JNICALL Java_com_telvinix_purchase_manager_PurchaseManager_ResponseProductInfo(
        JNIEnv *env, jclass cls, jstring purchaseId, jobject productInfoParams)
{
    jobject args[] = { purchaseId, productInfoParams };
    record(env, "ResponseProductInfo", 2, args);
}

/* com.telvinix.resourcesmanager.ResourcesManager */

JNIEXPORT void JNICALL Java_com_telvinix_resourcesmanager_ResourcesManager_setResourcesPaths(
        JNIEnv *env, jclass cls, jstring mainFilePath, jstring patchFilePath)
{
    jobject args[] = { mainFilePath, patchFilePath };
    record(env, "setResourcesPaths", 2, args);
}

/* com.telvinix.offers.manager.OffersManager */

JNIEXPORT void JNICALL Java_com_telvinix_offers_manager_OffersManager_OfferInstalled(
        JNIEnv *env, jclass cls, jstring offerId, jdouble amount)
{
    jclass doubleClass = (*env)->FindClass(env, "java/lang/Double");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, doubleClass, "valueOf", "(D)Ljava/lang/Double;");
    jobject args[] = { offerId, (*env)->CallStaticObjectMethod(env, doubleClass, valueOf, amount) };
    record(env, "OfferInstalled", 2, args);
}
