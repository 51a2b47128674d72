package com.ixronix.ul;

import com.ixronix.ul.debug.ULLog;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;

/****
 * Class managing the DAQ events 
 *
 */
class Event_Module extends IO_Module{
    /**
     * Tag for log output, in the form "UL->Event_Module".
     */
    private static final String TAG = new StringBuilder("UL->").append(Event_Module.class.getSimpleName()).toString();
	
	/**
	* The Supported event types
	*/
	EnumSet<DaqEventType> mSupportedEventTypes;
	
	/**
	* The enabled event types and their associated data
	*/
	EnumMap<DaqEventType, DaqEvent> mEnabledEvents;
	
	/**
	* The Event_Thread element.
	*/
	volatile Event_Thread mEventThread = null;
	
	/**
	* Boolean indicating whether to terminate the event thread
	*/
	boolean mTerminateThread = false;
	
	/**
	* Boolean indicating whether an event has occured.
	*/
	boolean mEventOccured = false;
	
	/**
	* The lock for updating event data
	*/
	Object mEventLock;
	
	

	/** Contains the current events */
	 ArrayList<DaqEvent> mCurrentEvents;
	
	/**
	* Lock object for notifying the event thread.
	*/ 
	Object mNotifier;
	
	
	/**
	 * Both lock objects are created once here and never replaced, because the event thread and
	 * callers synchronize on them for the life of the module.
	 */
	Event_Module(DaqDevice daqDevice) {
		super(daqDevice);
		mSupportedEventTypes = EnumSet.noneOf(DaqEventType.class);
		mEnabledEvents = new EnumMap<DaqEventType, DaqEvent>(DaqEventType.class);
		mEventLock = new Object();
		mCurrentEvents = new ArrayList<DaqEvent>();
		mNotifier = new Object();
	}
	
	/**
	* Sets the supported event types for the device.
	* @param eventType list of supported event types
	*/
	void setSupportedEvents(EnumSet<DaqEventType> eventType){
		// Adds to the existing set, so calling this again only widens the supported types and
		// never removes any.
		mSupportedEventTypes.addAll(eventType); 
	}
	
	/**
	* Returns the supported event types as an list.
	* @return list of supported events
	*/
	EnumSet<DaqEventType> getSupportedEvents(){
		// Returns a copy so callers cannot change the supported set.
		return mSupportedEventTypes.clone();
	}

	
	/**
	 * Starts events monitoring for the specified event types 
	 * @param eventTypes The list of event types to start monitoring for
	 * @param eventParameter The event parameter associated with ON_DATA_AVAILABLE (ignored for all other types of events)
	 * @param eventListener The listener that is notified of events, must not be null
	 */
	synchronized void enableEvent(EnumSet<DaqEventType> eventTypes, Object eventParameter,
			DaqEventListener eventListener) throws ULException {
		
		// Validation runs before anything is stored, so a rejected call leaves the enabled events
		// unchanged.
		check_EnableEvent_Args(eventTypes,eventParameter,eventListener);
		addEnabledEvents(eventTypes, eventParameter,eventListener);
		
		// A thread that has already finished cannot be restarted, so a new one is created whenever
		// none is running.
		if(mEventThread == null || 
				(mEventThread != null && !mEventThread.isAlive())){
			// The flag must be cleared before the new thread starts, or its loop would exit at
			// once.
			mTerminateThread = false;
			mEventThread = new Event_Thread();
			mEventThread.setPriority(Thread.NORM_PRIORITY);
			mEventThread.start();		
		}
	}
	
	/**
	* Stops the specified events from being monitored 
	* @param eventTypes The events to be stopped
	*/
	synchronized void disableEvent(EnumSet<DaqEventType> eventTypes) throws ULException {
		
		check_DisableEvent_Args(eventTypes);
		
		// Removed under the event lock, which setCurrentEventAndData and getCurrentEventsAndData
		// hold while they read the same map.
		synchronized (mEventLock) {
			for (Iterator<DaqEventType> eventTypeIter = eventTypes.iterator(); eventTypeIter.hasNext();) {
				DaqEventType evType = eventTypeIter.next();
				
				if(mEnabledEvents.containsKey(evType))
					mEnabledEvents.remove(evType);
			}
		}

		
		// The thread is stopped only once no event types are left enabled.
		if(mEventThread != null && mEventThread.isAlive() && mEnabledEvents.size() == 0){
			// Terminate the event thread
			terminateEventThread();
			try {
				ULLog.d(TAG,"Waiting for event thread to die");
				// Joining from the event thread itself would wait forever, for example when a
				// listener disables events from inside its callback.
				if (Thread.currentThread() != mEventThread){
					mEventThread.join();
				}
				
				ULLog.d(TAG,"Event thread died");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			mEventThread = null;
		}
	}
	
	/**
	* This function terminates the event thread.
	*/
	void terminateEventThread(){
		
		// The flag is set while holding the notifier lock, so a thread in waitForEvent either sees
		// it before waiting or is woken by this notify.
		synchronized (mNotifier) {
			mTerminateThread = true;
			mNotifier.notify();
		}
	}
	
	/**
	 * This function sets the event and data associated with the event.
	 * @param eventType event type
	 * @param eventData event data
	 */
	void setCurrentEventAndData(DaqEventType eventType, Object eventData, ErrorInfo errInfo){
		ULLog.d(TAG,"setCurrentEventAndData<-----");
		
		// The event lock keeps this update from interleaving with getCurrentEventsAndData, which
		// reads and resets the same events.
		synchronized (mEventLock) {
			if(mEnabledEvents.containsKey(eventType)){
				mEnabledEvents.get(eventType).setEventData(eventData);
				mEnabledEvents.get(eventType).setErrorInfo(errInfo);
				mEnabledEvents.get(eventType).setEvent();
				// The flag is set under the notifier lock so the wake-up cannot be lost between
				// the thread's check and its wait.
				synchronized (mNotifier) {
					mEventOccured = true;
					mNotifier.notify();
				}
			}
			else {
				// Events for types that are not enabled are dropped and only logged.
				ULLog.d(TAG,"Event type: " + eventType + "is not enabled!!!!!");
			}

		}
		
		ULLog.d(TAG,"setCurrentEventAndData----->");
	}
	
	/**
	 * This function returns the current events and their associated data.
	 * @return The events that occurred since the last call
	 */
	ArrayList<DaqEvent> getCurrentEventsAndData(){
		// Scan error and end-of-scan events are held back here and appended after all other
		// events.
		DaqEvent onAiErrorEvent; 
		DaqEvent onEndOfAiScanEvent;
		DaqEvent onAoErrorEvent;
		DaqEvent onEndOfAoScanEvent;
		Map.Entry<DaqEventType, DaqEvent> entry;
		
	    ULLog.d(TAG,"getCurrentEventsAndData<-----");

		// The returned list is this shared field and is cleared on the next call, so a caller must
		// finish with it before events are fetched again.
		synchronized (mEventLock) {
			mCurrentEvents.clear();
			onAiErrorEvent = null;
			onEndOfAiScanEvent = null;
			onAoErrorEvent = null;
			onEndOfAoScanEvent = null;
			
			for (Iterator<Map.Entry<DaqEventType, DaqEvent>> entries = mEnabledEvents.entrySet().iterator(); entries.hasNext();) {
			    entry = entries.next();
				// A clone is returned so the listener sees a fixed snapshot, while the stored
				// event can be reset and filled again.
				DaqEvent daqEvent = (DaqEvent)entry.getValue().clone();
				
				if(daqEvent.eventOccured()){
					
					// Scan end and error events must be retrieved last
					if(daqEvent.getEventType() == DaqEventType.ON_AI_SCAN_ERROR){
						onAiErrorEvent = daqEvent;
					}
					else if(daqEvent.getEventType() == DaqEventType.ON_AO_SCAN_ERROR){
						onAoErrorEvent = daqEvent;
					}
					else if(daqEvent.getEventType() == DaqEventType.ON_END_OF_AI_SCAN){
						onEndOfAiScanEvent = daqEvent;
					}
					else if(daqEvent.getEventType() == DaqEventType.ON_END_OF_AO_SCAN){
						onEndOfAoScanEvent = daqEvent;
					}
					else {	
						mCurrentEvents.add(daqEvent);						
					}
					// The stored event is reset, not the clone, so each event is delivered once.
					mEnabledEvents.get(daqEvent.getEventType()).resetEvent();
					
				}
			}	
			
			// Errors are appended before end-of-scan events, so a listener sees a scan error
			// before the scan end.
			if(onAiErrorEvent != null)
				mCurrentEvents.add(onAiErrorEvent);
			
			if(onAoErrorEvent != null)
				mCurrentEvents.add(onAoErrorEvent);
			
			if(onEndOfAiScanEvent != null)
				mCurrentEvents.add(onEndOfAiScanEvent);
			
			if(onEndOfAoScanEvent != null)
				mCurrentEvents.add(onEndOfAoScanEvent);
			
			// Cleared while the event lock is held, so any later setCurrentEventAndData raises it
			// again for the next round.
			mEventOccured = false;
		}
		
		ULLog.d(TAG,"getCurrentEventsAndData----->");
		return mCurrentEvents;
	}
	
	/**
	 * 
	 * @return Returns the list of the current enabled event types.
	 */
	EnumSet<DaqEventType> getEnabledEvents(){
		EnumSet<DaqEventType> enableEvents;
		
		enableEvents = EnumSet.noneOf(DaqEventType.class);
		enableEvents.addAll(mEnabledEvents.keySet());
		return enableEvents;
	}
	
	/**
	 * Returns the event parameter for the specified event type.
	 * @param eventType The event type
	 */
	Object getEventParameter(DaqEventType eventType){	
		// Throws NullPointerException if the type is not enabled.
		return mEnabledEvents.get(eventType).getEventParameter();
	}
	
	/**
	 * Resets the event.
	 */
	void resetCurrentEvent(EnumSet<DaqEventType> eventTypes){
		synchronized (mEventLock) {	
			for (Iterator<DaqEventType> eventTypeIter = eventTypes.iterator(); eventTypeIter.hasNext();) {
				DaqEventType evType = eventTypeIter.next();
				
				if(mEnabledEvents.containsKey(evType)){
					mEnabledEvents.get(evType).resetEvent();
				}
			}
		}
	}
	
	/**
	 * Order of checks: empty or null set, unsupported or already enabled type, running scan, event
	 * parameter, then listener.
	 */
	void check_EnableEvent_Args(EnumSet<DaqEventType> eventTypes, Object eventParameter,
            DaqEventListener eventListener) throws ULException{
		
        // Check the event arguments
        // ==========================
		if((eventTypes == null) || (eventTypes.size() == 0))
        	throw new ULException(getAppContext(), ErrorInfo.BADEVENTTYPE);
        
		for (Iterator<DaqEventType> eventTypeIter = eventTypes.iterator(); eventTypeIter.hasNext();) {
			DaqEventType eventType = eventTypeIter.next();
			
			// Check for unsupported event types
			// ===================================
			if(!mSupportedEventTypes.contains(eventType)) 
				throw new ULException(getAppContext(), ErrorInfo.BADEVENTTYPE);
			 
	        // Check for whether the event type is already enabled
	        // ================================
			if(mEnabledEvents.containsKey(eventType)) 
				throw new ULException(getAppContext(), ErrorInfo.ALREADYENABLED);
		}

        

        // Check for whether a scan is already running
        // ===========================
        if (daqDev().isScanRunning()) 
			throw new ULException(getAppContext(), ErrorInfo.ALREADYACTIVE);

        // Check for bad event parameter
        // ====================================
       validateEventParameter(eventTypes, eventParameter);
        
        //Check for invalid event listener
        // ====================================
        if(eventListener == null)
        	throw new ULException(getAppContext(), ErrorInfo.BADEVENTLISTENER);
	}
	
	/**
	 * Only rejects a null or empty set; types that are not enabled are ignored later.
	 */
	void check_DisableEvent_Args(EnumSet<DaqEventType> eventType) throws ULException{
		// Check the event arguments
        // ==========================
		if((eventType == null) || (eventType.size() == 0))
        	throw new ULException(getAppContext(), ErrorInfo.BADEVENTTYPE);
	}
	
	/**
	 * Only ON_DATA_AVAILABLE takes a parameter; it must be a non-negative whole Number. For
	 * example 100 or 100.0 passes, while 2.5, -1, null or a String is rejected.
	 */
	void validateEventParameter(EnumSet<DaqEventType> eventTypes, Object eventParameter) throws ULException{
		
        boolean invalidParameter = false;

        if(eventTypes.contains(DaqEventType.ON_DATA_AVAILABLE)){
            Double eventSize;

            try {
                eventSize = ((Number) eventParameter).doubleValue();

                if ((eventSize < 0) || (eventSize%1.0 != 0.0)) {
                	invalidParameter = true;
                }
            } catch (Exception e) {
            	// Catches the ClassCastException from a non-Number and the NullPointerException
            	// from null.
            	invalidParameter = true;
            }
        }

        if (invalidParameter) {
        	throw new ULException(getAppContext(), ErrorInfo.BADEVENTPARAMETER);
        }
	}
	
	
	
	

	
	/**
	* Adds the specified events to the enabled events
	* @param eventType An event type
	*/
	synchronized void addEnabledEvents(EnumSet<DaqEventType> eventType, Object eventParameter, DaqEventListener eventListener){		
		for (Iterator<DaqEventType> eventTypeIter = eventType.iterator(); eventTypeIter.hasNext();) {
			DaqEventType evType = eventTypeIter.next();
			// Types other than ON_DATA_AVAILABLE always store 0, whatever parameter was passed.
			Object parameter = 0;
			
			if(evType == DaqEventType.ON_DATA_AVAILABLE)
				parameter = eventParameter;
			
			DaqEvent daqEvent = new DaqEvent(evType, parameter, eventListener);
			// Every type in the call shares the same listener.
			mEnabledEvents.put(evType, daqEvent);
		}		
	}

	
	/**
	* This class represents the thread that dispatches events to their listeners.
	*/
	private class Event_Thread extends Thread {	
		/**
		 * The loop checks the flag only between rounds, so termination takes effect after the
		 * current listener callbacks return. A thread that is no longer mEventThread also ends
		 * there, so a listener that disables all events and enables them again leaves one thread.
		 */
		@Override
		public void run() {
			ArrayList<DaqEvent> currentEvents;
			
			// Process events until requested to terminate
	        // ===============================================

			while(!mTerminateThread && mEventThread == this)
	         {     
				waitForEvent();
				// The flag is checked again because the wait also ends on termination or
				// interruption.
				if(mEventOccured){
		            currentEvents = getCurrentEventsAndData();
		            
		            for (Iterator<DaqEvent> it = currentEvents.iterator(); it.hasNext();) {
		            	DaqEvent daqEvent = it.next();
		            	// Listeners run on this thread; a slow listener delays every later event.
		            	daqEvent.getListener().onDaqEvent(mDaqDevice, daqEvent.getEventType(), daqEvent.getEventData(), daqEvent.getErrorInfo());
					}
				}
	         }   
		}
	}
	
	void waitForEvent(){
		try {
			synchronized (mNotifier) {
				// The wait is skipped when an event or termination is already pending, so a notify
				// sent before the wait is not lost.
				if(!mEventOccured && !mTerminateThread){
					mNotifier.wait();
				}
			}
		} catch (InterruptedException e) {
			// An interrupt only returns to the loop, which re-checks the termination flag.
			e.printStackTrace();
		}
	}
	
}
