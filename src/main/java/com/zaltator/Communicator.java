/*
 * Singleton network client for the Zaltator backend, built on Volley. The main queue has a disk
 * cache and five worker threads, and it carries both API requests and image loads; a separate
 * default Volley queue carries analytics queries. Most calls follow one pattern: check the
 * connection, build a typed request with a RequestFuture as both success and error listener,
 * enqueue it, block up to TIMEOUT_MS for the reply, and call throwIfError. Failures are remapped:
 * NoConnectionException and a few declared types pass through, a Volley failure
 * (ExecutionException) becomes a CommunicatorException with UNAVAILABLE_MESSAGE, and anything else
 * becomes a CommunicatorException wrapping the cause. Because the blocking calls wait on a future,
 * they belong off the main thread, where Volley delivers responses by default.
 */
package com.zaltator;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

final class Communicator
{
  /**
   * Sent as the first path segment of a selfie upload, e.g. "1".
   */
  public  static final int    PROTOCOL_VERSION = 1;
  private static final String VOLLEY_CACHE_DIR = "volley";
  private static final int    THREAD_POOL_SIZE = 5;
  /**
   * Upper bound of 60 s on each blocking future.get; a timeout surfaces as a wrapped
   * CommunicatorException.
   */
  private static final int    TIMEOUT_MS       = 60000;
  /**
   * Created lazily by either getInstance overload; both are synchronized on the class, so only one
   * instance is ever built.
   */
  private static       Communicator            instance       = null;
  private static       AccountHelper           accountHelper  = new AccountHelper();
  /**
   * Used as the message whenever a queued request fails inside Volley and the future throws
   * ExecutionException.
   */
  private static final String                  UNAVAILABLE_MESSAGE =
    "Zaltator service is temporarily unavailable.\n" + "Please try again later.";
    
  private        RequestQueue                        requestQueue;
  /**
   * Kept apart from requestQueue so analytics traffic does not compete with purchase calls for the
   * five worker threads.
   */
  private        RequestQueue                        analyticsQueue;
  /**
   * Shares requestQueue, so image fetches use the same disk cache and threads as API calls.
   */
  private        ImageLoader                         imageLoader;
  
  public static   class 
      NoConnectionException  extends      Exception
  {
    private static final long serialVersionUID = 58L;
    public NoConnectionException ()
    {
      super();
    }
    
    private NoConnectionException  (Throwable cause)
    {
      super (cause);
    }
  }
  
  public static class  PurchaseExistsException       extends Exception
  {
    private static final long    serialVersionUID = 57L;
    
    private PurchaseExistsException (String message)
    {
      super (message);
    }
  }
    
  public static class CommunicatorException extends Exception
  {
    private static final long serialVersionUID = 56L;
    /**
     * Only the string-taking constructors set this; getErrorMessage returns null for an exception
     * built from a cause alone.
     */
    private String            message          = null;
    
    private CommunicatorException(String message)
    {
      super(message);
      this.message = message;
    }

    public CommunicatorException(String message, Throwable t)
    {
      super(message, t);
      this.message = message;
    }

    public CommunicatorException(Throwable t)
    {
      super(t);
    }
    
    public final String getErrorMessage()
    {
      return message;
    }
  }
    
  private Communicator (Context context)
  {
    MyLog.verbose ("Communicator: CTOR called. Initializing Volley...");
    
    requestQueue      = createRequestQueue (context);
    analyticsQueue    = Volley.newRequestQueue (context);
    
    ActivityManager am       = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    int             memClass = am.getMemoryClass();
    // The memory class is in megabytes, so this is one sixth of it in bytes; a class of 48 gives
    // 1024*1024*48/6 = 8,388,608.
    final int       cacheSize = 1024 * 1024 * memClass / 6;

    imageLoader = new ImageLoader (requestQueue, new BitmapLruCache (cacheSize));
    
    MyLog.debug ("Communicator: Ready.");
  }

  private static ImageLoader.ImageListener createImageListener (ImageView targetImageView)
  {
    // Same as the two-argument form but with no progress bar to update.
    return Communicator.createImageListener (targetImageView, null);
  }

  public static ImageLoader.ImageListener createImageListener (ImageView targetImageView, ProgressBar progressBar)
  {
    return new ProgressImageListener (progressBar, targetImageView);
  }

  public static synchronized Communicator getInstance ()
  {
    
    if (instance == null)
    {
      // Uses the context held by ZaltatorManager, so that manager must already have its app
      // context when this first runs.
      instance = new Communicator (ZaltatorManager.getInstance().getAppContext());
    }
    
    return instance;
  }
  
  public static synchronized Communicator getInstance (Context context)
  {
    
    if (instance == null)
    {
      // The application context avoids keeping an Activity alive; if an instance already exists,
      // the passed context is ignored.
      instance = new Communicator(context.getApplicationContext());
    }
    
    return instance;
  }
  
  /**
   * Never throws for the two account failures caught here; it returns a marker string instead, and
   * that marker is sent to the server as the account id.
   */
  private static String getAccountId ()
  {
    String accountId = "none: generation-failed";
    try
    {
      accountId = ZaltatorAccount.getInstance ().getToken();
    }
    catch (ZaltatorAccount.GoogleIdTokenGenerationFailed e)
    {
      /* keep "none: generation-failed" */
    }
    catch (ZaltatorAccount.AccountsNotFound e)
    {
      accountId = "none: no-accounts";
    }
    
    return accountId;
  }
  
  private static RequestQueue createRequestQueue (Context ctx)
  {
    File cacheDir = new File (ctx.getCacheDir(), VOLLEY_CACHE_DIR);
    
    // Only used by the HttpClientStack branch below; stays "volley/0" when the package info cannot
    // be found.
    String userAgent = "volley/0";
    
    try
    {
        String packageName = ctx.getPackageName();
        PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, 0);
        userAgent = packageName + "/" +  info.versionCode;
    }
    catch (PackageManager.NameNotFoundException e)
    {
        /* Do nothing. */
    }
    
    HttpStack stack;
    // HurlStack on API 9 and above, the Apache client on older releases.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
    {
        stack = new HurlStack();
    }
    else
    {
        stack = new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
    }

    BasicNetwork network = new BasicNetwork(stack);

    RequestQueue queue = new RequestQueue (new DiskBasedCache(cacheDir), network, THREAD_POOL_SIZE);
    // The queue does not dispatch anything until started.
    queue.start();

    return queue;
  }
  
  public final void sendPurchase (Context ctx, PurchaseModel purchase) throws CommunicatorException, NoConnectionException
  {
    try 
    {
      // Throws NoConnectionException before any request is built; the catch below rethrows it
      // unchanged.
      AnalyticsInitializer.ensureConnected(ctx);
      
      SubmitPurchaseRequest submitRequest = new SubmitPurchaseRequest (getAccountId(),
          ctx.getPackageName (), 
          purchase.getPurchaseInfo ().getPurchaseCode(),
          purchase.getBarters ().getSelectedBarterId (),
          purchase.getContactMethod (),
          purchase.getSelectedContact ().getDisplayName ());
  
      // The future serves as both response and error listener, so a Volley error makes get throw
      // ExecutionException.
      RequestFuture<ZaltatorResponse> requestFuture =  RequestFuture.newFuture();

      @SuppressWarnings({ "rawtypes", "unchecked" })
      ZaltatorRequest<SubmitPurchaseRequest, ZaltatorResponse> networkRequest = new ZaltatorRequest(submitRequest,
                                                                                          SubmitPurchaseRequest.class,
                                                                                          ZaltatorResponse.class,
                                                                                          requestFuture,
                                                                                          requestFuture);

      requestQueue.add (networkRequest);

      ZaltatorResponse response = requestFuture.get (TIMEOUT_MS, TimeUnit.MILLISECONDS);
      
      // Turns a server-reported error into an exception, which the generic catch wraps in
      // CommunicatorException.
      response.throwIfError ();
    }
    catch (NoConnectionException e)
    {
      // Caught before the generic Exception handler so that callers see the specific type.
      throw e;
    }
    catch (ExecutionException e)
    {
        throw new CommunicatorException(UNAVAILABLE_MESSAGE, e);
    }
    catch (Exception e)
    {
      throw new CommunicatorException(e);
    }
  }
    
  /**
   * Enqueues and returns without waiting. There is no connection check, and errors do not reach
   * the caller.
   */
  public final void sendUserRequest (Context ctx, String senderId)
  {
    RegisterUserRequest registerUserRequest = new RegisterUserRequest (getAccountId(),
                                                                  ctx.getPackageName(),
                                                                  senderId);

    RequestFuture<ZaltatorResponse> requestFuture         = RequestFuture.newFuture();
    
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    ZaltatorRequest<RegisterUserRequest, ZaltatorResponse> networkRequest
        = new ZaltatorRequest(registerUserRequest,
                             RegisterUserRequest.class,
                             ZaltatorResponse.class,
                             requestFuture,
                             requestFuture);

    requestQueue.add (networkRequest);
  }

  /**
   * Fire-and-forget: with null listeners, the reply is not delivered anywhere, and only a failed
   * connection check reaches the caller.
   */
  public final void sendUserSettings (Context context, String gcmRegisterId, String os) throws NoConnectionException
  {
    try
    {
      AnalyticsInitializer.ensureConnected(context);
      
      UserSettingsRequest userSettingsRequest = new UserSettingsRequest(getAccountId(),
                                                                        context.getPackageName(),
                                                                        gcmRegisterId,
                                                                        os);
  
      @SuppressWarnings({ "rawtypes", "unchecked" })
      ZaltatorRequest<UserSettingsRequest, ZaltatorResponse> networkRequest = new ZaltatorRequest(userSettingsRequest,
                                                                                          UserSettingsRequest.class,
                                                                                          ZaltatorResponse.class,
                                                                                          null,
                                                                                          null);

      requestQueue.add (networkRequest);
    }
    catch (NoConnectionException e)
    {
      throw e;
    }
  }
  
  /**
   * Goes through the separate analytics queue; any exception while building or enqueuing is logged
   * and swallowed.
   */
  public final void sendAnalyticsQuery(MixpanelQuery query)
  {
    try
    {
      MyLog.debug("Communicator: sendMixpanelQuery");

      MixpanelRequest analyticsRequest = new MixpanelRequest(query);
      analyticsQueue.add(analyticsRequest);
    }
    catch (Exception e)
    {
      MyLog.error("Communicator: sendMixpandelEvent failed: " + Log.getStackTraceString(e));
    }
  }
  
  /**
   * Unlike the other blocking calls, this one does no connection check, so no
   * NoConnectionException is possible; all failures arrive as CommunicatorException.
   */
  public final void uploadSelfie (String packageName, String uploadUrl, String purchaseId, byte[] selfie) throws CommunicatorException
  {
    try
    {
      // Path segments in this order: protocol version, "purchases", purchase id, package name,
      // account id, "selfie".
      Queue <String> segments = new LinkedList<String>();
      // For purchase id "p1" and package "com.example", the segments are "1", "purchases", "p1",
      // "com.example", the account id, and "selfie".
      segments.add (Integer.toString (PROTOCOL_VERSION));
      segments.add ("purchases");
      segments.add (purchaseId);
      segments.add (packageName);
      segments.add (Communicator.getAccountId());
      segments.add ("selfie");

      RequestFuture<ZaltatorResponse>       requestFuture         = RequestFuture.newFuture();

      @SuppressWarnings({ "rawtypes", "unchecked" })
      SelfieUploadRequest selfieUpload = new SelfieUploadRequest(uploadUrl,
                                                                segments,
                                                                selfie,
                                                                ZaltatorResponse.class,
                                                                requestFuture,
                                                                requestFuture);
  
      requestQueue.add (selfieUpload);
      
      ZaltatorResponse response = requestFuture.get (TIMEOUT_MS, TimeUnit.MILLISECONDS);
      
      response.throwIfError ();
    }
    catch (ExecutionException e)
    {
      throw new CommunicatorException(UNAVAILABLE_MESSAGE, e);
    }
    catch (Exception e)
    {
      throw new CommunicatorException(e);
    }
  }
  
  /**
   * Returns false when the server answers with response details instead of a purchase, storing
   * those details and the cancel-dialog metadata. Returns true after filling the model with the
   * purchase code, barters, contacts and each dialog's metadata.
   */
  public final boolean createPurchase (Context context, PurchaseModel purchaseModel, String productId) throws NoConnectionException, CreatePurchaseResponse.NotificationUnhandledException, CreatePurchaseResponse.AlreadyOwnedException, CommunicatorException
  {
    try
    {
      MyLog.debug ("Communicator: createPurchase");
      
      AnalyticsInitializer.ensureConnected(context);
      
      CreatePurchaseRequest createPurchaseRequest = new CreatePurchaseRequest (Communicator.getAccountId(), 
                                                                               context.getPackageName(), 
                                                                               purchaseModel.getItemId(), 
                                                                               purchaseModel.getPurchaseInfo().getSku(), productId,
                                                                               purchaseModel.getDeveloperPayload());

      RequestFuture<CreatePurchaseResponse> requestFuture = RequestFuture.newFuture();

      @SuppressWarnings({ "rawtypes", "unchecked" })
      ZaltatorRequest <CreatePurchaseRequest, CreatePurchaseResponse> networkRequest = new ZaltatorRequest
                                                                                         (createPurchaseRequest,
                                                                                         CreatePurchaseRequest.class,
                                                                                         CreatePurchaseResponse.class,
                                                                                         requestFuture,
                                                                                         requestFuture);
      requestQueue.add         (networkRequest);
      
      CreatePurchaseResponse response = requestFuture.get (TIMEOUT_MS, TimeUnit.MILLISECONDS);

      // Can throw NotificationUnhandledException or AlreadyOwnedException; their catches below
      // keep them from being wrapped.
      response.throwIfError ();
      
      if (response.getResponseDetails() != null)
      {
        purchaseModel.setResponseDetails (response.getResponseDetails ());
        
        purchaseModel.setCancelPurchaseDialogMetadata(response.getCancelPurchaseDialogMetadata());
        
        return false;
      }
      else
      {
        // Everything set from here on is read later by the barter, contact, selfie, summary and
        // sharing steps, for example by sendPurchase and sendPurchaseDetails.
        purchaseModel.
          getPurchaseInfo ().setPurchaseCode (response.getPurchaseCode ());
        
        
        purchaseModel.setBarters (new Barters
                                    (response.getBarterOptions (),
                                     response.getDefaultBarterId()));
        
        purchaseModel.setContactItems (new ContactItems
                                       (response.getAssociatedParents()));
        
        purchaseModel.setContactDialogMatchPattern(response.getContactDialogMatchPattern());

        purchaseModel.setDownloadZaltatorParentAppText(response.getDownloadZaltatorParentAppText()); 
        
        purchaseModel.setBartersDialogMetadata (response.getBartersDialogMetadata ());
        purchaseModel.setContactsDialogMetadata (response.getContactsDialogMetadata());
        purchaseModel.setSelfieDialogMetadata (response.getSelfieDialogMetadata  ());
        purchaseModel.setSummaryDialogMetadata (response.getSummaryDialogMetadata ());
        purchaseModel.setSharingDialogMetadata (response.getSharingDialogMetadata ());

        return true;
      }
    }
    catch (NoConnectionException e)
    {
      throw e;
    }
    catch (CreatePurchaseResponse.NotificationUnhandledException e)
    {
      throw e;
    }
    catch (CreatePurchaseResponse.AlreadyOwnedException e)
    {
      throw e;
    }
    catch (ExecutionException e)
    {
      throw new CommunicatorException(UNAVAILABLE_MESSAGE, e);
    }
    catch (Exception e)
    {
      throw new CommunicatorException(e);
    }
  }
  
  /**
   * Fails fast with IllegalStateException instead of returning null.
   */
  public final ImageLoader getImageLoader ()
  {
    if (imageLoader == null)
    {
        throw new IllegalStateException ("ImageLoader not initialized");
    }
    else
    {
        return imageLoader;
    }
  }
  
  public final Notification getPurchaseStatus (Context context) throws NoConnectionException, CommunicatorException, InterruptedException
  {
    try
    {
      MyLog.debug ("Communicator: getPurchaseStatus");
      
      AnalyticsInitializer.ensureConnected(context);
      
      GetPurchaseStatusRequest getPurchaseStatusRequest = new GetPurchaseStatusRequest (Communicator.getAccountId(),
                                                                                     context.getPackageName());
  
      RequestFuture<PurchaseStatusResponse> requestFuture = RequestFuture.newFuture();
  
      @SuppressWarnings({ "unchecked", "rawtypes" })
      ZaltatorRequest<GetPurchaseStatusRequest, PurchaseStatusResponse> networkRequest = new ZaltatorRequest(getPurchaseStatusRequest,
                                                                                                         GetPurchaseStatusRequest.class,
                                                                                                         PurchaseStatusResponse.class,
                                                                                                         requestFuture,
                                                                                                         requestFuture);
      
      // A custom Gson with NotificationTypeAdapter parses the notification type field. It must be
      // attached before the request is queued, because parsing happens on a worker thread.
      GsonBuilder gsonBuilder = new GsonBuilder();
      gsonBuilder.registerTypeAdapter (Notification.NotificationType.class, new NotificationTypeAdapter());
      Gson gson = gsonBuilder.create ();
      
      networkRequest.setGson (gson);

      requestQueue.add (networkRequest);
      
      MyLog.debug ("Communicator: getPurchaseStatus added");
  
      PurchaseStatusResponse response = requestFuture.get (TIMEOUT_MS, TimeUnit.MILLISECONDS);
      
      MyLog.debug ("Communicator: getPurchaseStatus response received");
      
      response.throwIfError ();
      
      return response.getNotification ();
    }
    catch (ZaltatorResponse.GenericBackendException e) 
    {
      // A backend error whose details contain "user unique id does not exist" (in any letter case)
      // means there is no status yet, so null is returned. Any other backend error is wrapped.
      String details = e.getDetails ().toLowerCase ();
      
      if (details.contains ("user unique id does not exist"))
      {
        return null;
      }

      throw new CommunicatorException(e);
    }
    catch (NoConnectionException e)
    {
      throw e;
    }
    catch (InterruptedException e)
    {
      // Rethrown as-is so the caller can honour the thread's interruption; the method declares it.
      throw e;
    }
    catch (ExecutionException e)
    {
      throw new CommunicatorException(UNAVAILABLE_MESSAGE, e);
    }
    catch (Exception e)
    {
      throw new CommunicatorException(e);
    }
  }
  
  public final void sendPurchaseDetails (Context context, PurchaseModel purchaseModel) throws NoConnectionException, CommunicatorException
  {
    try
    {
      AnalyticsInitializer.ensureConnected(context);
      
      // Needs barters and a selected contact already on the model; a null there raises inside the
      // try and comes back as a CommunicatorException.
      PurchaseDetailsRequest purchaseDetailsRequest = new PurchaseDetailsRequest (getAccountId(), context.getPackageName(),
                                                                                purchaseModel.getPurchaseInfo().getPurchaseCode(), 
                                                                                purchaseModel.getBarters().getSelectedBarterId(), 
                                                                                purchaseModel.getSelectedContact().getDisplayName());
      RequestFuture<ZaltatorResponse> requestFuture = RequestFuture.newFuture();
      
      
      @SuppressWarnings({ "rawtypes", "unchecked" })
      ZaltatorRequest<PurchaseDetailsRequest, ZaltatorResponse> networkRequest = new ZaltatorRequest(purchaseDetailsRequest,
                                                                                                PurchaseDetailsRequest.class,
                                                                                                ZaltatorResponse.class,
                                                                                                requestFuture,
                                                                                                requestFuture);
      
      requestQueue.add (networkRequest);
      
      ZaltatorResponse response = requestFuture.get (TIMEOUT_MS, TimeUnit.MILLISECONDS);
      
      response.throwIfError ();
    }
    catch (NoConnectionException e)
    {
      throw e;
    }
    catch (ExecutionException e)
    {
      throw new CommunicatorException(UNAVAILABLE_MESSAGE, e);
    }
    catch (Exception e)
    {
      throw new CommunicatorException(e);
    }
  }
  
  /**
   * Returns the server's list of string pairs unchanged. Timeouts and server errors are wrapped in
   * CommunicatorException; interruption and connection failure pass through.
   */
  public final List<Pair<String, String>> getPaidManagedPurchases (Context context) throws NoConnectionException, CommunicatorException, InterruptedException
  {
    try
    {
      MyLog.debug ("Communicator: getPaidManagedPurchases");
      
      AnalyticsInitializer.ensureConnected(context);
      
      GetPaidManagedPurchasesRequest paidManagedPurchasesRequest = new GetPaidManagedPurchasesRequest (Communicator.getAccountId(),
                                                                                     context.getPackageName());
  
      RequestFuture<PaidManagedPurchasesResponse> requestFuture = RequestFuture.newFuture();
  
      @SuppressWarnings({ "unchecked", "rawtypes" })
      ZaltatorRequest<GetPaidManagedPurchasesRequest, PaidManagedPurchasesResponse> networkRequest = new ZaltatorRequest(paidManagedPurchasesRequest,
                                                                                                         GetPaidManagedPurchasesRequest.class,
                                                                                                         PaidManagedPurchasesResponse.class,
                                                                                                         requestFuture,
                                                                                                         requestFuture);
      
      requestQueue.add (networkRequest);

      PaidManagedPurchasesResponse response = requestFuture.get (TIMEOUT_MS, TimeUnit.MILLISECONDS);
      
      response.throwIfError ();
      
      return response.getPurchases ();
    }
    catch (NoConnectionException e)
    {
      throw e;
    }
    catch (InterruptedException e)
    {
      throw e;
    }
    catch (ExecutionException e)
    {
      throw new CommunicatorException(UNAVAILABLE_MESSAGE, e);
    }
    catch (Exception e)
    {
      throw new CommunicatorException(e);
    }
  }
}
