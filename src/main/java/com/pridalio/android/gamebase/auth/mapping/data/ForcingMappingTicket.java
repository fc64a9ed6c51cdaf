/*
 * Turns the ticket data carried as an extra string on a GamebaseException into a
 * ForcingMappingTicket whose public fields hold the parsed values. If reading or parsing throws,
 * it returns null instead.
 */
package com.pridalio.android.gamebase.auth.mapping.data;

import com.pridalio.android.gamebase.base.GamebaseException;
import com.pridalio.android.gamebase.base.ValueObject;

import java.util.Map;

public final class ForcingMappingTicket extends ValueObject {

    private static final String ERROR_EXTRAS_KEY = "forcingMappingTicket";

    public long expirationDate;
    public String idPCode;
    public String mappedUserValid;
    public String mappedUserId;
    public String accessToken;
    public String forcingMappingKey;
    public String subCode;
    public Map<String, Object> extraParams;

    /**
     * Any exception from reading the extra or from fromJson is caught, including one from a null
     * exception argument, so callers must check the result for null.
     */
    public static ForcingMappingTicket from(GamebaseException exception) {
        try {
            return fromJson( exception.getExtraString( getErrorExtrasKey() ), ForcingMappingTicket.class );
        } catch ( Exception e ) {
            return null;
        }
    }

    private static String getErrorExtrasKey() {
        return "forcingMappingTicket";
    }

    /**
     * The private constructor leaves from as the only public way to get an instance.
     */
    private ForcingMappingTicket() {
        super();
    }
}
