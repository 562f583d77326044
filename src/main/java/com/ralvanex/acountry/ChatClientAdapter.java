/*
 * Wraps a SmartFox client so native code can connect, log in, create and join rooms, send public
 * and extension messages, and read room and buddy variables. The constructor registers this object
 * for fourteen event types. Each event reaching dispatch is reposted to the Android main looper,
 * run inside GameMain.runWithContext, and routed by dispatchImpl to an on* handler that pulls out
 * the event arguments and calls a native handle* method. The guards expect calls in the order
 * connect, login, join, then sendMessage, and login state itself is answered by the native
 * isLoginCompleted. All connection, room and buddy state lives in the single SmartFox instance
 * held in mClient.
 */
package com.ralvanex.acountry;

import android.os.Handler;
import android.os.Looper;

import com.smartfoxserver.v2.entities.data.SFSObject;
import com.smartfoxserver.v2.exceptions.SFSException;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import sfs2x.client.SmartFox;
import sfs2x.client.core.BaseEvent;
import sfs2x.client.core.IEventListener;
import sfs2x.client.entities.Buddy;
import sfs2x.client.entities.Room;
import sfs2x.client.entities.User;
import sfs2x.client.entities.variables.BuddyVariable;
import sfs2x.client.entities.variables.RoomVariable;
import sfs2x.client.requests.CreateRoomRequest;
import sfs2x.client.requests.ExtensionRequest;
import sfs2x.client.requests.JoinRoomRequest;
import sfs2x.client.requests.LoginRequest;
import sfs2x.client.requests.LogoutRequest;
import sfs2x.client.requests.PublicMessageRequest;
import sfs2x.client.requests.RoomSettings;
import sfs2x.client.util.LagMonitor;

public class ChatClientAdapter implements IEventListener
{
    public ChatClientAdapter()
    {
        mClient = new SmartFox(false);
        // HTTP tunnelling (BlueBox) starts off and stays off unless setHttpTunnelingEnabled turns
        // it on; isHttpTunnelingEnabled reads the same client flag back.
        mClient.setUseBlueBox(false);
        
        mClient.addEventListener("connection", this);
        mClient.addEventListener("connectionLost", this);
        mClient.addEventListener("connectionRetry", this);
        mClient.addEventListener("connectionResume", this);
        mClient.addEventListener("login", this);
        mClient.addEventListener("loginError", this);
        mClient.addEventListener("logout", this);
        mClient.addEventListener("roomJoin", this);
        mClient.addEventListener("roomJoinError", this);
        mClient.addEventListener("roomAdd", this);
        mClient.addEventListener("roomCreationError", this);
        mClient.addEventListener("publicMessage", this);
        mClient.addEventListener("extensionResponse", this);
        mClient.addEventListener("pingPong", this);
    }
    
    /**
     * Handlers and native callbacks run on the UI thread whatever thread the client raised the
     * event on, and a new main-looper Handler is made per event. An SFSException from dispatchImpl
     * is caught and logged inside the runnable, so nothing is ever thrown back to the client from
     * here.
     */
    public void dispatch(final BaseEvent evt) throws SFSException 
    {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                
                GameMain.runWithContext(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dispatchImpl(evt);
                        } catch(SFSException e) {
                            Logger.error("[android_chat_client_adapter] exception: " + e.getMessage());
                        }
                    }
                });
            }
        });
    }
    
    /**
     * Returns 0 when the client has no lag monitor, so 0 means either no monitor or a genuine zero
     * average.
     */
    public int getAveragePingTime()
    {
        LagMonitor lagMonitor = mClient.getLagMonitor();
        if (lagMonitor != null)
            return lagMonitor.getAveragePingTime();
        
        return 0;
    }
    
    public boolean isHttpTunnelingEnabled()
    {
        return mClient.useBlueBox();
    }

    public void setHttpTunnelingEnabled(boolean flag)
    {
        mClient.setUseBlueBox(flag);
    }
    
    public void connect(String serverAddress, int serverPort)
    {
        Logger.info("[android_chat_client_adapter] connect to " + serverAddress + ":" + serverPort);
        mClient.connect(serverAddress, serverPort);
    }
    
    public boolean isConnectionCompleted()
    {
        return mClient.isConnected();
    }
    
    public void disconnect()
    {
        Logger.info("[android_chat_client_adapter] disconnect");
        mClient.disconnect();
    }

    /**
     * Does nothing, without logging, when the native side already reports a login or the socket is
     * not connected. The password goes both into the LoginRequest and into the params object under
     * "pass".
     */
    public void login(String userName, String password, String zone)
    {
        if (!isLoginCompleted() && isConnectionCompleted())
        {  
            SFSObject params = new SFSObject();
            params.putUtfString("pass", password);
            
            Logger.info("[android_chat_client_adapter] login userName: " + userName + ", zone: " + zone);
            LoginRequest request = new LoginRequest(userName, password, zone, params);
            mClient.send(request);
        }
    }
    
    /**
     * The token travels in params under "at" while the request password is left empty; the same
     * connection and login guards as login apply.
     */
    public void login_with_token(String userName, String token, String zone)
    {
        if (!isLoginCompleted() && isConnectionCompleted()) 
        {
            Logger.info("[android_chat_client_adapter] login");
            
            String password = "";
            SFSObject params = new SFSObject();
            params.putUtfString("at", token);
            
            LoginRequest request = new LoginRequest(userName, password, zone, params);
            mClient.send(request);
        }
    }

    /**
     * Params that are not an SFSObject, including null, are dropped silently and no request is
     * sent.
     */
    public void login_with_params(String userName, String password, String zone, Object params)
    {
        if (!isLoginCompleted() && isConnectionCompleted()) 
        {
            Logger.info("[android_chat_client_adapter] login. userName: " + userName + ", zone: " + zone );
            if (params instanceof SFSObject ) 
            {
                Logger.info("[android_chat_client_adapter] login_with_params: " + ((SFSObject)params).getDump());
                LoginRequest request = new LoginRequest(userName, password, zone, (SFSObject)params);
                mClient.send(request);
            } 
        }
    }
    
    /**
     * Sent without any connection or login check, unlike the login methods.
     */
    public void logout()
    {
        Logger.info("[android_chat_client_adapter] logout");
        
        LogoutRequest request = new LogoutRequest();
        mClient.send(request);
    }

    /**
     * The room is named by chatId, and the true flag asks the server to join the creator to the
     * new room, which then arrives as a roomJoin event. Creation outcome comes back as roomAdd or
     * roomCreationError, and both are only logged.
     */
    public void createChat(String chatId)
    {
        Logger.info("[android_chat_client_adapter] create chat " + chatId);
        RoomSettings settings = new RoomSettings(chatId);
        CreateRoomRequest request = new CreateRoomRequest(settings, true);
        mClient.send(request);
    }
    
    /**
     * Skipped silently unless native code reports a completed login; success or failure returns
     * through onRoomJoin or onRoomJoinError.
     */
    public void joinChat(String chatId, String password)
    {  
        if (isLoginCompleted())
        {
            Logger.info("[android_chat_client_adapter] join chat " + chatId);
            
            JoinRoomRequest request = new JoinRoomRequest(chatId, password);
            mClient.send(request);
        }
    }
    
    /**
     * True as soon as the client holds any last joined room.
     */
    public boolean isChatJoinCompleted()
    {
        return mClient.getLastJoinedRoom() != null;
    }
    
    /**
     * The message goes to the client's last joined room; with no room it is dropped without any
     * log.
     */
    public void sendMessage(String message)
    {
        if (isChatJoinCompleted())
        {  
            PublicMessageRequest request = new PublicMessageRequest(message);
            mClient.send(request);
        }
    }
    
    public void enableLagMonitor(boolean flag, int interval, int queueSize)
    {
        Logger.info("[android_chat_client_adapter] enable lag monitor");
        mClient.enableLagMonitor(flag, interval, queueSize);
    }

    /**
     * Returns "" both when no room is joined and when the variable is missing, so callers cannot
     * tell those cases from an empty string value.
     */
    public String getChatStringValue(String variableName)
    {
        Room lastRoom = mClient.getLastJoinedRoom();
        if (lastRoom != null) 
        {
            RoomVariable variable = lastRoom.getVariable(variableName);
            if (variable != null) 
            {
                return variable.getStringValue();
            }
        }
        
        return "";
    }
    
    /**
     * 0 stands in for "no room joined".
     */
    public int getRoomId()
    {
        Room curRoom = mClient.getLastJoinedRoom();
        return (curRoom != null) ? curRoom.getId() : 0; 
    }
    
    /**
     * A failure while dumping params for the log is caught on its own, so the request is still
     * sent. Non-SFSObject params are logged as an error and nothing is sent.
     */
    public void sendExtensionRequest(String command, Object params) 
    {
        if (params instanceof SFSObject) 
        {
            try 
            {
                Logger.info("[android_chat_client_adapter] extension request params: " + ((SFSObject)params).getDump());
            } catch(Exception e) {
                Logger.error("[android_chat_client_adapter] sendExtensionRequest exception: " + e.getMessage());
            }
            
            ExtensionRequest request = new ExtensionRequest(command, (SFSObject)params);
            mClient.send(request);
        } else {
            Logger.error("[android_chat_client_adapter] bad extension request params");
        }
    }
    
    /**
     * Plain string dispatch on the event type. connectionResume and pingPong are registered in the
     * constructor but match no branch here, so they are ignored, while connectionRetry, logout,
     * roomAdd and roomCreationError are only logged.
     */
    protected void dispatchImpl(BaseEvent evt) throws SFSException
    {
        String type = evt.getType();
        
        if (type.equals("connection"))
            onConnection(evt);
        else if (type.equals("connectionLost"))
            onConnectionLost(evt);
        else if (type.equals("connectionRetry"))
            Logger.info("[android_chat_client_adapter] connection retry");
        else if (type.equals("login")) 
            onLogin(evt);
        else if (type.equals("loginError"))
            onLoginError();
        else if (type.equals("logout")) 
            Logger.info("[android_chat_client_adapter] logout");
        else if (type.equals("roomJoin")) 
            onRoomJoin(evt);
        else if (type.equals("roomJoinError")) 
            onRoomJoinError();
        else if (type.equals("roomAdd"))
            Logger.info("[android_chat_client_adapter] chat creation success");
        else if (type.equals("roomCreationError"))
            Logger.error("[android_chat_client_adapter] chat creation error");
        else if (type.equals("publicMessage"))
            onPublicMessage(evt);
        else if (type.equals("extensionResponse"))
            onExtensionResponse(evt);
    }

    /**
     * The "success" argument is compared with equals(true), so only a Boolean true counts as a
     * completed connection; anything else goes to handleConnectionFailed.
     */
    protected void onConnection(BaseEvent evt)
    {
        if (evt.getArguments().get("success").equals(true)) 
        {
            mClient.getConnectionMode();
            handleConnectionCompleted();
        } else {
            handleConnectionFailed();
        }
    }

    protected void onConnectionLost(BaseEvent evt)
    {
        Logger.error("[android_chat_client_adapter] connection lost");
        handleConnectionLost();
    }

    /**
     * The server time comes from the login response data, preferring "server_time" over "time".
     * For example, data holding only time=1700 yields 1700, and missing data or neither key yields
     * 0.
     */
    protected void onLogin(BaseEvent evt)
    {
        Logger.info("[android_chat_client_adapter] login success");
        
        long serverTime = 0;
        SFSObject data = (SFSObject)evt.getArguments().get("data");
        if (data != null) 
        {
            if (data.containsKey("server_time")) 
            {
                serverTime = data.getLong("server_time");
            } else if (data.containsKey("time")) {
                serverTime = data.getLong("time");
            }
        }
        
        handleLoginCompleted(serverTime);
    }
    
    protected void onLoginError()
    {
        Logger.error("[android_chat_client_adapter] login error");
        handleLoginFailed();
    }
    
    /**
     * History and notifications are read as strings from the joined room's "messages" and
     * "notifications" variables. Either one becomes "" when the room or the variable is absent.
     */
    protected void onRoomJoin(BaseEvent evt)
    {
        Logger.info("[android_chat_client_adapter] chat join success");
        
        String history = "", notifications = "";
        Room room = (Room)evt.getArguments().get("room");
        if (room != null) 
        {
            RoomVariable messages_variable = room.getVariable("messages");
            if (messages_variable != null) 
            {
                history = messages_variable.getStringValue();
            }

            RoomVariable notificatons_variable = room.getVariable("notifications");
            if (notificatons_variable != null) 
            {
                notifications = notificatons_variable.getStringValue();
            }
        }
        
        handleChatJoinCompleted(history, notifications);
    }
    
    /**
     * Builds a JSON object mapping each buddy variable name to its value's toString, with null
     * values stored as "". For example, variables level=5 and nick=null give
     * {"level":"5","nick":""}. An unknown buddy name or any exception while building yields "".
     */
    public String getBuddiesInfo(String buddie_id)
    {
        Logger.info("[android_chat_client_adapter] getBuddiesInfo requested " + buddie_id);
        String result_str = "";
    
        Buddy buddy = mClient.getBuddyManager().getBuddyByName(buddie_id);
        if (buddy == null) 
        {
            Logger.info("[android_chat_client_adapter] getBuddiesInfo error, no buddy for id: " + buddie_id);
        } else 
        {
            try
            {
                JSONObject obj = new JSONObject();

                List<BuddyVariable> variables = buddy.getVariables();
                for (BuddyVariable temp : variables) 
                {
                    Object tmp_obj = temp.getValue();

                    String val_str = "";
                    if (tmp_obj != null) 
                    {
                        val_str = tmp_obj.toString();
                    }    

                    obj.put(temp.getName(), val_str);
                }

                result_str = obj.toString();
                Logger.info("[android_chat_client_adapter] getBuddiesInfo str data " + result_str);
            } catch(Exception e) { 
                Logger.error("[android_chat_client_adapter]  can't get BuddiesInfo: " + e.getMessage());
            }    
        }
        
        return result_str;
    }
    
    
    protected void onRoomJoinError()
    {
        Logger.error("[android_chat_client_adapter] chat join error");
        handleChatJoinFailed();
    }
    
    /**
     * A missing sender or message becomes "", so the native callback never receives null strings.
     */
    protected void onPublicMessage(BaseEvent evt)
    {
        Logger.info("[android_chat_client_adapter] message received");
        
        Map<String, Object> args = evt.getArguments();
        
        User user = (User)args.get("sender");
        String userName = (user != null) ? user.getName() : "";
        
        Object message = args.get("message");
        handleMessageReceived(userName, (message != null) ? message.toString() : "");
    }
    
    /**
     * Command and params come from the "cmd" and "params" arguments. If params is null, the debug
     * dump throws and the exception is caught and logged, and null is still passed on to
     * handleExtensionResponse. handleCommandMessageReceived is always called before
     * handleExtensionResponse.
     */
    protected void onExtensionResponse(BaseEvent evt)
    {
        Logger.info("[android_chat_client_adapter] extension response received");
        
        Map<String, Object> args = evt.getArguments();
        Object command = args.get("cmd");
        SFSObject responseParams = (SFSObject)args.get("params");
        String commandStr = (command != null) ? command.toString() : "";
        
        Logger.debug("[android_chat_client_adapter] extension response command: " + commandStr);
        try 
        {
            Logger.debug("[android_chat_client_adapter] extension response params" + responseParams.getDump());
        } catch(Exception e) 
        {   
            Logger.error("[android_chat_client_adapter] onExtensionResponse exception: " + e.getMessage());
        }
        
        handleCommandMessageReceived(commandStr);
        handleExtensionResponse(commandStr, responseParams);
    }
    
    /**
     * These are implemented in native code. The handle* callbacks are invoked from dispatchImpl,
     * so they run on the main thread.
     */
    public native void handleConnectionCompleted();
    public native void handleConnectionFailed();
    public native void handleConnectionLost();
    /**
     * Login state is tracked on the native side, and this Java class relies on it to guard login
     * and joinChat.
     */
    public native boolean isLoginCompleted();
    public native void handleLoginCompleted(long serverTime);
    public native void handleLoginFailed();
    public native void handleChatJoinCompleted(String history, String notifications);
    public native void handleChatJoinFailed();
    public native void handleMessageReceived(String userName, String message);
    public native void handleCommandMessageReceived(String command);
    public native void handleExtensionResponse(String command, SFSObject params);

    private SmartFox mClient;
}
