package de.zentarel.ticonnector;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The call context that a TI connector knows: mandant, client system, workplace and optionally a user.
 */
public class TIConnectorContext {

    private final String mandantId;
    private final String clientSystemId;
    private final String workplaceId;
    @Nullable
    private final String userId;

    public TIConnectorContext(String mandantId, String clientSystemId, String workplaceId, @Nullable String userId) {
        this.mandantId = mandantId;
        this.clientSystemId = clientSystemId;
        this.workplaceId = workplaceId;
        this.userId = userId;
    }

    @NotNull
    public String getMandantId() {
        return mandantId;
    }

    @NotNull
    public String getClientSystemId() {
        return clientSystemId;
    }

    @NotNull
    public String getWorkplaceId() {
        return workplaceId;
    }

    @NotNull
    public Optional<String> getUserId() {
        return Optional.ofNullable(userId);
    }
}
