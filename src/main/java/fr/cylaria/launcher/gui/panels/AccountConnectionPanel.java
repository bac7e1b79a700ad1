/*
 * Adds an account: an offline (cracked) one by its name, or a Microsoft one through
 * MicrosoftLoginFrame. The account is saved and selected, then the main panel is shown. When the
 * panel was opened from another one, its close button goes back there.
 */
package fr.cylaria.launcher.gui.panels;

import fr.cylaria.launcher.Launcher;
import fr.cylaria.launcher.exceptions.OperationCancelledException;
import fr.cylaria.launcher.gui.LauncherFrame;
import fr.cylaria.launcher.gui.MicrosoftLoginFrame;
import fr.cylaria.launcher.gui.components.CRoundedRectangle;
import fr.cylaria.launcher.gui.components.buttons.AbstractButton;
import fr.cylaria.launcher.gui.components.buttons.CTextRoundedBackgroundButton;
import fr.cylaria.launcher.gui.components.buttons.CTransitionTexturedButton;
import fr.cylaria.launcher.settings.SavedAccount;
import fr.cylaria.launcher.settings.Settings;
import fr.cylaria.launcher.utils.Constants;
import fr.cylaria.launcher.utils.Utils;
import fr.cylaria.launcher.utils.data.MicrosoftAuthResult;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * The panel uses absolute bounds in a 1090-pixel-wide area; the form sits inside a 540 × 380 card.
 */
public final class AccountConnectionPanel extends AbstractLauncherPanel
{
    /**
     * Read by the cracked-account click, and checked as the event source when Enter is pressed.
     */
    private final JTextField usernameField = new JTextField();
    /**
     * The buttons are fields because setFieldsEnabled toggles them during a Microsoft sign-in, and
     * keyPressed presses crackedBtn.
     */
    private final CTextRoundedBackgroundButton crackedBtn = new CTextRoundedBackgroundButton(300, 40, 10, Constants.buttonBackgroundColor, "Ajouter le compte crack", Constants.buttonFontSmall, Color.WHITE, this::crackedBtnClick);
    private final CTextRoundedBackgroundButton microsoftBtn = new CTextRoundedBackgroundButton(300, 40, 10, Constants.buttonBackgroundColor, "Se connecter avec Microsoft", Constants.buttonFontSmall, Color.WHITE, this::microsoftBtnClick);

    public AccountConnectionPanel(LauncherFrame launcherFrame, AbstractLauncherPanel previous)
    {
        super(launcherFrame);

        JLabel titleLabel = new JLabel("Ajouter un compte", JLabel.CENTER);
        titleLabel.setFont(Constants.titleFont);
        titleLabel.setForeground(Color.WHITE);
        // The label spans the full panel width, so CENTER alignment centres the title on the
        // screen.
        titleLabel.setBounds(0, 90, 1090, 50);
        add(titleLabel);

        JLabel usernameLabel = new JLabel("Pseudo (compte crack) :");
        usernameLabel.setFont(Constants.defaultFontSmall);
        usernameLabel.setForeground(Color.WHITE);
        usernameLabel.setBounds(395, 190, 300, 20);
        add(usernameLabel);
        usernameField.setFont(Constants.defaultFont);
        usernameField.setBounds(395, 215, 300, 35);
        add(usernameField);
        crackedBtn.setBounds(395, 265);
        add(crackedBtn);

        JLabel microsoftLabel = new JLabel("Maintenez Ctrl pour vous connecter dans votre navigateur", JLabel.CENTER);
        microsoftLabel.setFont(Constants.defaultFontSmall);
        microsoftLabel.setForeground(Color.LIGHT_GRAY);
        microsoftLabel.setBounds(295, 405, 500, 20);
        add(microsoftLabel);
        microsoftBtn.setBounds(395, 355);
        add(microsoftBtn);

        // With no previous panel there is no close button, so the user must add an account to
        // leave. This happens, for example, after the last saved account is removed.
        if(previous != null)
        {
            // Goes back to the same panel instance that opened this one, not a new copy.
            CTransitionTexturedButton backButton = new CTransitionTexturedButton(Utils.getImageResource("close.png"), (button, e) -> launcherFrame.setContentPane(previous));
            backButton.setBounds(1030, 20, 40, 40);
            add(backButton);
        }

        // Added last, so it sits lowest in the z-order; Swing draws later children beneath earlier
        // ones, which keeps the card behind the fields and buttons.
        CRoundedRectangle background = new CRoundedRectangle(Constants.lightDarkBackgroundColor, 10);
        background.setBounds(275, 70, 540, 380);
        add(background);
    }

    private void crackedBtnClick(AbstractButton button, MouseEvent e)
    {
        // Surrounding spaces are dropped before validation, so the name " Steve " is checked and
        // stored as "Steve".
        String username = usernameField.getText().trim();
        // When the name is rejected, only the dialog appears and nothing is saved.
        if(SavedAccount.CrackedSavedAccount.isUsernameInvalid(username))
        {
            JOptionPane.showMessageDialog(this, "Le pseudo doit contenir de 3 à 16 caractères : lettres, chiffres ou _.", "Erreur - Cylaria Launcher", JOptionPane.ERROR_MESSAGE);
            return;
        }
        addAccount(new SavedAccount.CrackedSavedAccount(username));
    }

    private void microsoftBtnClick(AbstractButton button, MouseEvent e)
    {
        // The sign-in window is opened at once. The form is disabled so that no second sign-in or
        // cracked account can start while it is pending.
        CompletableFuture<MicrosoftAuthResult> future = MicrosoftLoginFrame.start(launcherFrame);
        setFieldsEnabled(false);

        // The blocking future.get() happens inside runInThreadAndThen. The account then comes back
        // through thenAcceptSynced, which runs addAccount on the window's event thread.
        launcherFrame.runInThreadAndThen(() ->
        {
            try
            {
                SavedAccount account = new SavedAccount.MicrosoftSavedAccount(future.get());
                account.getUUID(); // waits for the account to be ready
                return account;
            }
            catch(CancellationException ex)
            {
                // A cancelled sign-in future is reported as an OperationCancelledException rather
                // than as a CancellationException.
                throw new OperationCancelledException();
            }
            catch(ExecutionException ex)
            {
                // Unwraps the failure, so the error handler and the report show the real cause
                // instead of the ExecutionException wrapper.
                throw ex.getCause();
            }
        }).thenAcceptSynced(this::addAccount).exceptionally((ex) ->
        {
            // Closing the window or refusing the sign-in cancels it without a message.
            if(!(ex instanceof InterruptedException))
                Launcher.errorCatcher.catchError(ex, "Impossible de se connecter au compte Microsoft");
            // The fields are re-enabled only on failure; on success the panel is replaced by the
            // main panel.
            setFieldsEnabled(true);
            return null;
        });
    }

    /**
     * Both flows end here on the event thread: the cracked flow straight from the click, the
     * Microsoft flow through thenAcceptSynced. Saving happens before the screen changes.
     */
    private void addAccount(SavedAccount account)
    {
        Settings.settings.connectedAccounts.addAccount(account);
        Settings.settings.save();
        launcherFrame.displayMainPanel();
    }

    private void setFieldsEnabled(boolean enabled)
    {
        usernameField.setEnabled(enabled);
        crackedBtn.setEnabled(enabled);
        microsoftBtn.setEnabled(enabled);
    }

    @Override
    public void keyPressed(KeyEvent e)
    {
        super.keyPressed(e);

        // Enter in the name field acts like a click on the cracked button. The event is null, and
        // the press is ignored while the button is disabled.
        if(e.getKeyCode() == KeyEvent.VK_ENTER && e.getSource() == usernameField)
            crackedBtn.simulatePress(null);
    }
}
