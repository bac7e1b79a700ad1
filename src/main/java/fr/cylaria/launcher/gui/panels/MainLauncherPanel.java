/*
 * Drives the launcher's main screen: it shows the selected account and starts the
 * update-then-launch sequence from the connect button or Enter. The sequence disables the account,
 * connect and settings controls, runs the updater, fills the progress bar and launches the game.
 * Afterwards it either loops back to update again when the game asks for a restart, or calls
 * resetProgress, which re-enables the controls. Each stage is chained through runInThreadAndThen,
 * thenAcceptSynced and exceptionally on launcherFrame, and every ending path goes through
 * resetProgress. Side buttons open external pages or the options window.
 */
package fr.cylaria.launcher.gui.panels;

import fr.cylaria.launcher.Launcher;
import fr.cylaria.launcher.gui.LauncherFrame;
import fr.cylaria.launcher.gui.OptionFrame;
import fr.cylaria.launcher.gui.components.CImage;
import fr.cylaria.launcher.gui.components.buttons.AbstractButton;
import fr.cylaria.launcher.gui.components.buttons.CTextRoundedBackgroundButton;
import fr.cylaria.launcher.gui.components.buttons.CTransitionTexturedButton;
import fr.cylaria.launcher.settings.SavedAccount;
import fr.cylaria.launcher.settings.Settings;
import fr.cylaria.launcher.utils.Constants;
import fr.cylaria.launcher.utils.GraphicsUtils;
import fr.cylaria.launcher.utils.Utils;
import fr.theshark34.swinger.Swinger;
import fr.theshark34.swinger.colored.SColoredBar;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public final class MainLauncherPanel extends AbstractLauncherPanel
{
    private final CImage accountImage = new CImage();
    private final JLabel accountName = new JLabel();
    private final JLabel accountType = new JLabel();
    /**
     * Its texture is a rounded rectangle exactly the size of its bounds. It sits at the same place
     * as the account image and labels, so the whole account card acts as the button that opens
     * account selection.
     */
    private final CTransitionTexturedButton changeAccountButton = new CTransitionTexturedButton(GraphicsUtils.getRoundedCornerRectangle(275, 110, 10, Constants.buttonBackgroundColor), this::changeAccountBtnClick);
    private final CTextRoundedBackgroundButton connectBtn = new CTextRoundedBackgroundButton(200, 45, 10, Constants.buttonBackgroundColor, "Se connecter", Constants.buttonFont, Color.WHITE, this::checkUpdateAndStartGame);
    /**
     * Public so code outside this panel can set progress on it; this class only resets it to 0 or
     * fills it to 100.
     */
    public final SColoredBar progressBar = new SColoredBar(Constants.barBackground, Constants.barForeground);
    private final JLabel infoLabel = new JLabel("Progression", JLabel.CENTER);
    private final CTransitionTexturedButton discordBtn = new CTransitionTexturedButton(Utils.getImageResource("discord.png"), this::discordBtnClick);
    private final CTransitionTexturedButton siteBtn = new CTransitionTexturedButton(Utils.getImageResource("site.png"), this::siteBtnClick);
    private final CTransitionTexturedButton settingsBtn = new CTransitionTexturedButton(Utils.getImageResource("settings.png"), this::settingsBtnClick);

    public MainLauncherPanel(LauncherFrame launcherFrame)
    {
        super(launcherFrame);
        setBackground(Swinger.TRANSPARENT);

        accountImage.setBounds(410, 177, 60, 60);
        accountName.setBounds(475, 180, 200, 30);
        accountName.setForeground(Color.LIGHT_GRAY.brighter());
        accountName.setFont(Constants.defaultFont);
        accountType.setBounds(480, 207, 190, 20);
        accountType.setForeground(Color.LIGHT_GRAY);
        accountType.setFont(Constants.defaultFontSmall);
        changeAccountButton.setBounds(395, 152, 275, 110);
        connectBtn.setBounds(440, 362);
        progressBar.setBounds(0, 588, 1080, 20);
        // Shares the progress bar's bounds so the status text is drawn over the bar area.
        infoLabel.setBounds(0, 588, 1080, 20);
        infoLabel.setFont(Constants.defaultFontSmall);
        infoLabel.setForeground(Color.WHITE);
        discordBtn.setBounds(10, 520, 50, 50);
        siteBtn.setBounds(80, 520, 50, 50);
        settingsBtn.setBounds(1010, 520, 50, 50);

        add(accountImage);
        add(accountName);
        add(accountType);
        add(changeAccountButton);
        add(connectBtn);
        // Added first, so painted over the bar
        add(infoLabel);
        add(progressBar);
        add(discordBtn);
        add(siteBtn);
        add(settingsBtn);
    }

    private void changeAccountBtnClick(AbstractButton button, MouseEvent e)
    {
        launcherFrame.displayAccountSelectionPanel();
    }

    private void checkUpdateAndStartGame(AbstractButton button, MouseEvent e)
    {
        SavedAccount selectedAccount = Settings.settings.connectedAccounts.getSelectedAccount();

        // Nothing is locked yet at this point, so returning early leaves the panel fully usable.
        if(selectedAccount == null)
        {
            JOptionPane.showMessageDialog(this, "Merci d'ajouter votre compte avant de lancer le jeu.", "Erreur - Cylaria Launcher", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Controls stay disabled until resetProgress runs at the end of the chain, which blocks a
        // second concurrent launch.
        setFieldsEnabled(false);

        File gameDir = Settings.settings.getFinalGameDir();
        // The directory is created up front so the updater receives an existing folder; the mkdirs
        // result is ignored.
        gameDir.mkdirs();
        doUpdateAndStartGame(gameDir, selectedAccount);
    }

    private void doUpdateAndStartGame(File gameDir, SavedAccount selectedAccount)
    {
        launcherFrame.runInThreadAndThen(() ->
        {
            launcherFrame.updater.update(gameDir);
        }).thenAcceptSynced((unused) ->
        {
            // Forces the bar to a full 100/100 after a successful update, whatever maximum the
            // update left on it.
            progressBar.setMaximum(100);
            progressBar.setValue(100);
            doStartGame(gameDir, selectedAccount);
        }).exceptionally((e) ->
        {
            // An interruption is treated as a cancel and not reported, but the controls are still
            // restored by resetProgress.
            if(!(e instanceof InterruptedException))
            {
                Launcher.errorCatcher.catchError(e, "Impossible de mettre à jour le jeu");
            }

            resetProgress();
            return null;
        });
    }

    private void doStartGame(File gameDir, SavedAccount selectedAccount)
    {
        setInfoText("Exécution...");

        launcherFrame.runInThreadAndThen(() ->
        {
            // The boolean returned by launch decides below whether to go round the
            // update-and-launch loop again.
            return launcherFrame.gameLauncher.launch(gameDir, selectedAccount.username, selectedAccount.getAccessToken(), selectedAccount.getUUID());
        }).thenAcceptSynced((restart) ->
        {
            // The game asked for a restart: update again and relaunch with the currently selected account
            if(restart)
            {
                // The bar is emptied before the next update starts so the new pass begins from
                // zero.
                progressBar.setValue(0);
                doUpdateAndStartGame(gameDir, Settings.settings.connectedAccounts.getSelectedAccount());
            }
            else
            {
                resetProgress();
            }
        }).exceptionally((e) ->
        {
            // Only IOException and InterruptedException are reported; any other failure just
            // resets the panel without a message.
            if(e instanceof IOException)
            {
                Launcher.errorCatcher.catchError(e, "Impossible de lancer le jeu");
            }
            else if(e instanceof InterruptedException)
            {
                Launcher.errorCatcher.catchError(e, "Une erreur est survenue dans le launcher durant l'exécution du jeu !");
            }

            resetProgress();
            return null;
        });
    }

    /**
     * Single exit point for every ending of the update/launch chain: it clears the bar, restores
     * the default label and re-enables the controls.
     */
    private void resetProgress()
    {
        progressBar.setValue(0);
        setInfoText("Progression");
        setFieldsEnabled(true);
    }

    private void discordBtnClick(AbstractButton button, MouseEvent e)
    {
        try
        {
            Desktop.getDesktop().browse(new URI("https://launcher.example/discord/invite"));
        }
        catch(IOException | URISyntaxException e1)
        {
            e1.printStackTrace();
        }
    }

    private void siteBtnClick(AbstractButton button, MouseEvent e)
    {
        try
        {
            Desktop.getDesktop().browse(new URI("https://launcher.example/"));
        }
        catch(IOException | URISyntaxException e1)
        {
            e1.printStackTrace();
        }
    }

    private void settingsBtnClick(AbstractButton button, MouseEvent e)
    {
        new OptionFrame(launcherFrame).setVisible(true);
    }

    /**
     * The Discord and site buttons are left out, so they stay clickable while the game runs.
     */
    public void setFieldsEnabled(boolean enabled)
    {
        changeAccountButton.setEnabled(enabled);
        connectBtn.setEnabled(enabled);
        settingsBtn.setEnabled(enabled);
    }

    public void setInfoText(String text)
    {
        infoLabel.setText(text);
    }

    @Override
    public void keyPressed(KeyEvent e)
    {
        super.keyPressed(e);

        if(e.getKeyCode() == KeyEvent.VK_ENTER)
        {
            // Enter acts as a connect click; a null event is passed, which checkUpdateAndStartGame
            // never reads.
            connectBtn.simulatePress(null);
        }
    }

    /**
     * Expects a non-null account; onDisplayed guards that case.
     */
    public void updateSelectedAccountInfo(SavedAccount selectedAccount)
    {
        accountImage.setImage(selectedAccount.getHeadImage());
        accountName.setText(selectedAccount.username);
        accountType.setText(selectedAccount.getAccountTypeString());
    }

    @Override
    public void onDisplayed()
    {
        super.onDisplayed();

        SavedAccount selectedAccount = Settings.settings.connectedAccounts.getSelectedAccount();

        if(selectedAccount != null)
            updateSelectedAccountInfo(selectedAccount);
    }
}
