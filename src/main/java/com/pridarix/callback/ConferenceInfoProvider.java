/*
 * Contract for supplying the current conference argument and its call-session record.
 */
package com.pridarix.callback;

import com.pridarix.model.ConferenceArgument;
import com.obvora.model.call.VoipCallSession;

public interface ConferenceInfoProvider {

    ConferenceArgument getConferenceArgument();

    VoipCallSession getRecordInfo();

}
