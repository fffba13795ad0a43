package com.ixtatec.ff43d;

import fugitive.game.CarAppearance;
import fugitive.game.GameWorld;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

import unity.Bundlet;

/**
 * MIDlet entry point; network work happens in run, driven by profile.requestType.
 */
public class FF43D extends Bundlet implements Runnable{
	private GameWorld profile;

   public final void showMessage(String s)
   {
      CarAppearance.setContext(this, s);
   }
	
	public FF43D() {
		profile = new GameWorld(this);
	}

	public void destroyApp(boolean unconditionalDestroy) {
		profile.shutdown();
	}

	public void pauseApp() {
		profile.hideNotify();
	}

    public final String getNickname()
    {
        try
        {
            StringBuffer profilepropinfo = new StringBuffer();
            // A positive result means the property was found; -40 is treated as no nickname set,
            // and any other result or exception returns null.
            int error = CarAppearance.lookupUserProp("nickname", profilepropinfo);

            if(error > 0)
            {
                profile.hasName = true;
                String s = profile.toGlyphIndices(profilepropinfo.toString());
                return s;
            }
            if(error == -40)
            {
                profile.hasName = false;
                return "";
            }
        }
        catch(Exception _ex)
        { }

        return null;
    }
    public final void loadCachedNickname()
    {
    	if(!nicknameLoaded)
        {
        	nicknameLoaded = true;
            StringBuffer profilepropinfo = new StringBuffer();
            int error = CarAppearance.lookupUserProp("nickname", profilepropinfo);

            // Compares references, not contents, so this is true whenever the lookup succeeds.
            if((error > 0) && (profile.playerName != profilepropinfo.toString()))
            {
                profile.playerName = profilepropinfo.toString();

                profile.playerName = profile.toGlyphIndices(profile.playerName);
                // Clears the 15 slots before copying the nickname characters, so a nickname longer
                // than 15 characters throws ArrayIndexOutOfBoundsException.
                for(int el = 0; el < 15; el++)
                {
                    profile.player.nicknameChars[el] = 0;
                }
                for(int e = 0; e < profile.playerName.length(); e++)
                {
                    profile.player.nicknameChars[e] = profile.playerName.charAt(e);
                    // resetProfile runs once per copied character, not once after the loop.
                    profile.player.save();
                }
            }
    	}
    }

	public final void postCachedHighScore()
	{
	    System.out.println("checkCachedHighscore()");
	    System.out.println("theGame.game_profile.m_iCachedHighscoreToPost = "+profile.player.clipHeight);
	    // A value of 1 marks a cached score waiting to be posted; it is reset to 0 only when the
	    // submit returns a positive result.
	    if(profile.player.clipHeight == 1)
	    {
	      StringBuffer sb = new StringBuffer();
	      int error = CarAppearance.submitHighScore(profile.player.cachedScore, null, null, sb);
	      if(error > 0)
	      {
	    	  profile.player.clipHeight = 0;
	    	  profile.player.save();
	      }
	    }
	}

	public void startApp() {
		try {
			profile.startGameThread();
		} catch (Error _ex) {
			System.out.println(_ex);
			notifyDestroyed();
		} catch (Exception e) {
			System.out.println(e);
			notifyDestroyed();
		}
	}

	// Performs the network request selected by pendingRequest, then clears it.
	public void run() {
		try {
			DataInputStream input = null;
			DataOutputStream output = null;
			HttpConnection connection = null;

			// Any cached highscore is posted before the requested operation on each run.
			postCachedHighScore();

			switch (profile.requestType) {
			case 0:
				String nickname = profile.playerName;
				String registrationPin = profile.pageBody;
				StringBuffer profilepropinfo = new StringBuffer();
				nickname = nickname.trim();
					// The password is only sent for secured or password communities; otherwise
					// registration passes null.
					if(GameWorld.isSprCommunity() || GameWorld.isIpcCommunity())
					registrationPin = profile.pageBody;else
					registrationPin = null;
					
				int error = CarAppearance.registerUser(nickname, registrationPin, profilepropinfo);
				String response = "" + profilepropinfo.toString();
				if (error > 0) {
					response = profilepropinfo.toString();
					profile.setHint(response, false);
					profile.playerName = nickname;
					profile.registered = true;
				} else {
					response = new String(profilepropinfo.toString());
					profile.setHint(response, true);
				}
				break;
				
			case 1:
				StringBuffer highScoreInfo = new StringBuffer();
				error = CarAppearance.submitHighScore(profile.requestArg, null, null,highScoreInfo);
				profile.showStatus(error, highScoreInfo.toString());
				break;

			case 2:
				error = CarAppearance.submitRating(profile.requestArg, null);
				profile.handleResponse(error);
				break;

            case 3:
            {
                    loadCachedNickname();
                    profile.nicknameReady = false;
                    input = CarAppearance.fetchHighScores(0,profile.highScoreCount,  (String) null);
                    boolean fetchFailed = false;
                    if(input != null)
                    {
                        CarAppearance highScoreReply = new CarAppearance(false, false);
                        int amountOfTopRanks = 0;

                        // The rank count comes from the response but is capped at highScoreCount
                        // so the rank arrays are never overrun. If the read fails, the count stays
                        // 0 and every row is blanked.
                        if(highScoreReply.readHighScores(input) > -1)
                            if((amountOfTopRanks = highScoreReply.heightY) > profile.highScoreCount)
                                amountOfTopRanks = profile.highScoreCount;
                        int el = 0;
                        profile.entryCount = amountOfTopRanks;
                        profile.playerRank = highScoreReply.posX;

                        // Rows beyond the returned ranks get an empty name, score 0 and a position
                        // equal to row number; for example, with 3 ranks and 5 slots, rows 3 and 4
                        // get positions 4 and 5.
                        for(el = 0; el < profile.highScoreCount; el++)
                            if(el < amountOfTopRanks)
                            {
                                profile.scoreRanks[el] = highScoreReply.steerState[el];
                                profile.scores[el] = highScoreReply.wheelCompression[el];
                                if(highScoreReply.rankNames[el] != null)
                                    profile.names[el] = highScoreReply.rankNames[el];
                                else
                                    profile.names[el] = null;
                            } else
                            {
                                profile.names[el] = null;
                                profile.scores[el] = 0L;
                                profile.scoreRanks[el] = el + 1;
                            }

                        closeStreams(connection, output, input);
                    } else
                    {
                         fetchFailed = true;
                    }
                    if(fetchFailed)
                        profile.setHighScoresResult(false);
                        else
                            profile.setHighScoresResult(true);
            }
            break;

            case 4:
            {
                try
                {
                        connection = CarAppearance.openConnection();
                        output = CarAppearance.openPostStream(connection,1);
                        output.writeUTF("M7RecommendGame");
                        input = CarAppearance.openResponseStream(connection);
                        int recommendCount = 0;
                        // A positive leading int signals success; the count of names follows, and
                        // they are joined with commas, for example "a,b,c".
                        if(input.readInt() > 0)
                        {
                                recommendCount = input.readInt();
                                String recommendListStr = new String();
                                for (int i = 0; i < recommendCount; i++)
                                {
                                    recommendListStr += input.readUTF();
                                    if (i + 1 < recommendCount)
                                        recommendListStr += ",";
                                }

                                if (recommendCount == 0)
                                {
                                    profile.setRecommendResult(false, null);
                                }
                                else
                                {
                                    profile.setRecommendResult(false, recommendListStr);
                                }
                        }
                        else
                        {
                                profile.setRecommendResult(true, null);
                        }
                }
                catch(Exception e)
                {
                        profile.setRecommendResult(true, null);
                }
                finally
                {
                		closeStreams(connection, output, input);
                }
            }
            break;

            case 5:
            {
                try
                {
                    connection = CarAppearance.openConnection();
                    output = CarAppearance.openPostStream(connection,1);
                    output.writeUTF("M7GetUserStats");
                    output.writeUTF("");

                    input = CarAppearance.openResponseStream(connection);
                    int userStatCount = 0;
                    // A negative count is rejected by throwing, which reports the request as
                    // failed through the catch.
                    if(input.readInt() > 0)
                    {
                        userStatCount = input.readInt();
                        if (userStatCount < 0)
                        {
                            throw new IllegalArgumentException();
                        }
                        Hashtable userStats = new Hashtable();

                        for (int i = 0; i < userStatCount; i++)
                        {
                            userStats.put(input.readUTF(), input.readUTF());
                        }

                        // An empty table reports that no stats exist yet.
                        if(userStats.size() == 0)
                        {
                            profile.setUserStatsResult(false, false);
                        }
                        else
                        {
                            if(userStats.get("avgScore") != null)
                            {
                                profile.firstStat = (String)userStats.get("avgScore");
                            }
                            if(userStats.get("bestRank") != null)
                            {
                                profile.secondStat = (String)userStats.get("bestRank");
                            }
                            if(userStats.get("gamesPlayed") != null)
                            {
                                userStats.get("gamesPlayed");
                            }
                            if(userStats.get("notCompleted") != null)
                            {
                                userStats.get("notCompleted");
                            }
                            if(userStats.get("lastPlay") != null)
                            {
                                profile.thirdStat = (String)userStats.get("lastPlay");
                            }
                            if(userStats.get("highScore") != null)
                            {
                                // valueOf keeps this a String whatever the stored value type.
                                profile.fourthStat = String.valueOf(userStats.get("highScore"));
                            }
                            profile.setUserStatsResult(true, false);
                        }
                    }
                    else
                    {
                        profile.setUserStatsResult(false, true);
                    }
                }
                catch (Exception e)
                {
                    profile.setUserStatsResult(false, true);
                }
                finally
                {
                	closeStreams(connection, output, input);
                }
            }
            break;

            case 6:
            {
                profile.nicknameReady = false;
                profilepropinfo = new StringBuffer();
                error = CarAppearance.lookupUserProp("nickname", profilepropinfo);
                // nicknameReady is set back before the callback, so the callback sees the lookup as
                // finished.
                profile.nicknameReady = true;

                if(error <= 0)
                {
                    profile.setText(null);
                }
                else
                {
                     profile.setText(profilepropinfo.toString());
                }
            }
            break;

           }
		} catch (Exception e) {
			// An exception escaping a case returns before pendingRequest is cleared, so the
			// request stays set.
			return;
		}
		try {
			// -1 marks that no request is pending.
			profile.requestType = -1;
		} catch (Exception _ex) {
		}
	}

	public boolean nicknameLoaded = false;
	
    /**
     * Closes output, then input, then the connection; each close ignores nulls and exceptions so a
     * failure never skips the later ones.
     */
    public static void closeStreams(HttpConnection httpInterface, DataOutputStream dataOutputInterface,DataInputStream dataInputInterface)
    {
        if (dataOutputInterface != null)
        {
            try
            {
                dataOutputInterface.close();
            }
            catch (Exception ex)
            {
            }
        }
        if (dataInputInterface != null)
        {
            try
            {
                dataInputInterface.close();
            }
            catch (Exception ex1)
            {
            }
        }
        if (httpInterface != null)
        {
            try
            {
                httpInterface.close();
            }
            catch (Exception ex2)
            {
            }
        }
    }

	 public final void readAppProperties() {
	 	 String deployed = getAppProperty("UNITYDEPLOYED");
	     boolean inDemoMode =false;
	     if (getAppProperty("UNITYDEMOMODE") != null && getAppProperty("UNITYDEMOMODE").equals("Y"))
	         inDemoMode = true;
	     else
	         inDemoMode = false;

	     if(getAppProperty("OPERATORCOMMUNITY") != null)
	     {
	         GameWorld.selectCommunity(getAppProperty("OPERATORCOMMUNITY"));
	         if(GameWorld.isIpcCommunity() || GameWorld.isCngCommunity() || GameWorld.isSprCommunity())
	         {
	             profile.communityEnabled = true;
	             CarAppearance.setContext(this, "en");
	         } else
	         {
	             profile.disableCommunity();
	             profile.communityEnabled = false;
	         }
	     } else
	     {
	         profile.applyDefaultSettings();
	     }
	     // Deploy flags apply only outside demo mode; bit 0x1 sets deployedPrimary and bit 0x2
	     // deployedSecondary, so a value of 3 sets both.
	     if(deployed != null && !inDemoMode)
	     {
	         try
	         {
	             int deployFlags = Integer.parseInt(deployed);
	             profile.deployedPrimary = false;
	             profile.deployedSecondary = false;
	             if((deployFlags & 0x1) > 0)
	                 profile.deployedPrimary = true;
	             if((deployFlags & 0x2) > 0)
	                 profile.deployedSecondary = true;
	         }
	         catch(NumberFormatException _ex)
	         {
	             // A non-numeric UNITYDEPLOYED disables the community but leaves both deploy flags
	             // false.
	             profile.communityEnabled = false;
	         }
	     } else
	     {
	         profile.applyDefaultSettings();
	     }
    }
	 
}
