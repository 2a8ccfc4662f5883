/*
 * Shows a settings screen where the user edits the API base URL and device name, sees the device
 * ID, tests a server URL and clears WebView storage. onCreate inflates the view binding, fetches
 * the ConfigManager singleton and fills the fields from it, then wires the three button listeners.
 * Saving writes both values back through ConfigManager and closes the screen. Testing builds its
 * own ApiClient from the URL currently typed, not the saved one, and reports the result or the
 * kind of exception in a toast.
 */
package com.garvelix.browser

import android.os.Bundle
import android.webkit.WebStorage
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.garvelix.browser.databinding.ActivitySettingsBinding
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.launch

class SettingsActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivitySettingsBinding
    private lateinit var configManager: ConfigManager
    private lateinit var apiClient: ApiClient
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Settings"
        
        configManager = ConfigManager.getInstance(this)
        apiClient = ApiClient(configManager.getApiBaseUrl())
        
        // loadSettings reads configManager, so it must come after the assignment above; otherwise
        // the lateinit access throws.
        loadSettings()
        setupListeners()
    }
    
    private fun loadSettings() {
        binding.apiUrlEditText.setText(configManager.getApiBaseUrl())
        binding.deviceIdTextView.text = configManager.getDeviceId()
        binding.deviceNameEditText.setText(configManager.getDeviceName())
    }
    
    private fun setupListeners() {
        binding.saveButton.setOnClickListener {
            saveSettings()
        }
        
        binding.testConnectionButton.setOnClickListener {
            testConnection()
        }
        
        binding.clearCacheButton.setOnClickListener {
            clearCache()
        }
    }
    
    private fun saveSettings() {
        // Both fields are trimmed. Only the URL is checked for emptiness, so a blank device name
        // is stored as an empty string.
        val apiUrl = binding.apiUrlEditText.text.toString().trim()
        val deviceName = binding.deviceNameEditText.text.toString().trim()
        
        if (apiUrl.isEmpty()) {
            Toast.makeText(this, "API URL cannot be empty", Toast.LENGTH_SHORT).show()
            return
        }
        
        // The URL is stored as typed; nothing here checks its format beyond being non-empty.
        configManager.setApiBaseUrl(apiUrl)
        configManager.setDeviceName(deviceName)
        
        Toast.makeText(this, "Settings saved successfully", Toast.LENGTH_SHORT).show()
        // Closing right after saving returns the user to the previous screen with the new values
        // persisted.
        finish()
    }
    
    private fun testConnection() {
        // The coroutine runs in lifecycleScope, so it is cancelled if the activity is destroyed.
        // Disabling the button first keeps a second tap from starting an overlapping test.
        lifecycleScope.launch {
            binding.testConnectionButton.isEnabled = false
            binding.testConnectionButton.text = "Testing..."
            
            // The three specific catches below are all IOException subclasses. They must stay
            // ahead of the IOException catch, or those errors would get only the generic network
            // message.
            try {
                val apiUrl = binding.apiUrlEditText.text.toString().trim()
                
                if (apiUrl.isEmpty()) {
                    Toast.makeText(
                        this@SettingsActivity,
                        "Please enter an API URL",
                        Toast.LENGTH_SHORT
                    ).show()
                    // The finally block also runs on this return and sets the same button state
                    // again.
                    binding.testConnectionButton.isEnabled = true
                    binding.testConnectionButton.text = "Test Connection"
                    return@launch
                }
                
                val deviceId = configManager.getDeviceId()
                // The typed URL is tested without saving it, so the stored configuration is
                // unchanged whatever the outcome.
                val testApiClient = ApiClient(apiUrl)
                val config = testApiClient.getConfiguration(deviceId, 0)
                
                // A null result without an exception counts as failure. The message shows the user
                // the full endpoint URL built from what they typed.
                if (config != null) {
                    Toast.makeText(
                        this@SettingsActivity,
                        "Connection successful!",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(
                        this@SettingsActivity,
                        "Connection failed. Server returned no data. Check URL: ${apiUrl}/api/config_endpoint.php",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } catch (e: UnknownHostException) {
                // Specific error for DNS/host resolution issues
                Toast.makeText(
                    this@SettingsActivity,
                    "Cannot resolve host. Check your internet connection and URL.",
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: SSLHandshakeException) {
                // Specific error for SSL/TLS issues
                Toast.makeText(
                    this@SettingsActivity,
                    "SSL error: ${e.message}. Check certificate validity.",
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: ConnectException) {
                // Error connecting to server
                Toast.makeText(
                    this@SettingsActivity,
                    "Cannot connect to server. Check URL and network: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: IOException) {
                // General network errors
                Toast.makeText(
                    this@SettingsActivity,
                    "Network error: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: Exception) {
                // Other unexpected errors
                Toast.makeText(
                    this@SettingsActivity,
                    "Error: ${e.javaClass.simpleName} - ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                // Runs after success, every caught error and the early return, so the button is
                // always re-enabled and relabelled.
                binding.testConnectionButton.isEnabled = true
                binding.testConnectionButton.text = "Test Connection"
            }
        }
    }
    
    private fun clearCache() {
        // This clears data held by WebView's JavaScript storage APIs, such as localStorage.
        // Cookies are kept in a separate store and are not touched here.
        WebStorage.getInstance().deleteAllData()
        Toast.makeText(this, "Cache cleared", Toast.LENGTH_SHORT).show()
    }
    
    override fun onSupportNavigateUp(): Boolean {
        // The up arrow enabled in onCreate closes the screen without saving. Returning true marks
        // the navigation as handled.
        finish()
        return true
    }
}
