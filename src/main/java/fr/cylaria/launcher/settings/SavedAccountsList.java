/*
 * Keeps the ordered list of saved accounts and the index of the selected one, and keeps that index
 * aligned as accounts are added, replaced or removed. addAccount treats usernames that differ only
 * in case as the same account. checkSavedAccounts prunes entries that fail validation or
 * reconnection, and it can block while Microsoft accounts finish authenticating.
 */
package fr.cylaria.launcher.settings;

import fr.cylaria.launcher.utils.Utils;

import java.util.ArrayList;
import java.util.function.BiConsumer;

public class SavedAccountsList
{
    private final ArrayList<SavedAccount> accounts = new ArrayList<>();
    public int selectedIndex = 0; // WARNING: doit etre 0 si aucun compte n'est stocké

    public boolean hasNoAccounts() { return accounts.isEmpty(); }

    public SavedAccount getSelectedAccount()
    {
        try
        {
            // Returns null for an empty list or any out-of-range index instead of throwing.
            return accounts.get(selectedIndex);
        }
        catch (IndexOutOfBoundsException e)
        {
            return null;
        }
    }

    public SavedAccount removeAccount(int index)
    {
        SavedAccount removedAccount = accounts.remove(index);

        // Removing the selected account falls back to the first entry. Removing one before it
        // shifts the index down so it still points at the same account, e.g. selected 3, remove 1
        // → selected 2.
        if(selectedIndex == index)
            selectedIndex = 0;
        else if(selectedIndex > index)
            selectedIndex--;

        return removedAccount;
    }

    public void addAccount(SavedAccount newAccount)
    {
        for (int i = 0; i < accounts.size(); i++) {
            SavedAccount otherAccount = accounts.get(i);
            // A Microsoft account replaces any match, but an offline account replaces only another
            // offline one, so it never overwrites a Microsoft entry; when nothing is replaced, the
            // list and selection stay unchanged.
            if(otherAccount.username.equalsIgnoreCase(newAccount.username)) {
                // On a trouvé le compte !

                if(newAccount instanceof SavedAccount.MicrosoftSavedAccount || otherAccount instanceof SavedAccount.CrackedSavedAccount) // On peut remplacer
                {
                    accounts.remove(i);
                    accounts.add(i, newAccount);
                    selectedIndex = i;
                }
                return;
            }
        }

        // Pas trouvé
        selectedIndex = accounts.size();
        // The new account becomes the selected one, since the index set just above equals its
        // position.
        accounts.add(newAccount); // ajout des infos
    }

    public void foreachAccount(BiConsumer<Integer, SavedAccount> consumer)
    {
        // The size is read once, so the consumer must not remove entries, and entries it appends
        // are not visited.
        int accountsSize = accounts.size();
        for(int i = 0; i < accountsSize; i++) {
            consumer.accept(i, accounts.get(i));
        }
    }

    public int getAccountsCount() { return accounts.size(); }

    public void checkSavedAccounts()
    {
        // Walks backwards so that removeAccount shifting later entries does not skip one.
        for(int i = accounts.size() - 1; i >= 0; i--) {
            SavedAccount saved = accounts.get(i);
            if(saved instanceof SavedAccount.CrackedSavedAccount) {
                if(SavedAccount.CrackedSavedAccount.isUsernameInvalid(saved.username)) {
                    removeAccount(i);
                }
            } else {
                // Any account that is not offline is treated as a Microsoft account.
                SavedAccount.MicrosoftSavedAccount microsoftSavedAccount = (SavedAccount.MicrosoftSavedAccount) saved;
                try {
                    // Blocks until this account's background thread finishes; a failed login comes
                    // out as a RuntimeException and the account is dropped.
                    microsoftSavedAccount.getUUID(); // appel pour vérifier la connexion
                } catch (RuntimeException e) {
                    Utils.LOGGER.warning(String.format("Could not reconnect account %s", microsoftSavedAccount.username));
                    e.getCause().printStackTrace();
                    removeAccount(i);
                }
            }
        }
    }

}
