package com.ebay.app.networking.api;

/**
 * Enumerates the various types of errors that might result from potential
 * responses from Classifieds APIs
 */
public enum ApiErrorCode
{
	NoError,
	NoErrorCacheValid,
	BizError,
	TransitoryError,
	NetworkFailureError,
	SecurityError,
	ServerSideError,
	ProgrammingError,
	NoImageError,
	SessionTimeoutError;

	/**
	 * Returns a fixed text representation of the enumerated value.
	 *
	 * @return The string representation of the error
	 */
	@Override
	public String toString()
	{
		// This default also covers NoError, whose case only breaks. Every text equals the
		// constant's name.
		String codeName = "NoError";
		switch (this)
		{
			case NoError:
				break;
			case NoErrorCacheValid:
				codeName = "NoErrorCacheValid";
				break;
			case BizError:
				codeName = "BizError";
				break;
			case TransitoryError:
				codeName = "TransitoryError";
				break;
			case SecurityError:
				codeName = "SecurityError";
				break;
			case ProgrammingError:
				codeName = "ProgrammingError";
				break;
			case ServerSideError:
				codeName = "ServerSideError";
				break;
			case NoImageError:
				codeName = "NoImageError";
				break;
			case NetworkFailureError:
				codeName = "NetworkFailureError";
				break;
			case SessionTimeoutError:
				codeName = "SessionTimeoutError";
				break;
		}

		return codeName;
	}
}
