/* Stand-in for the site's logged-out.js, which can't be had here. */
