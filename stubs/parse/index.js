// Stand-in for the app's Parse backend: the real parse-server on a local PostgreSQL database, with
// MyApplication's app id and client key. Starts PostgreSQL if it is down and seeds TaxiService when empty.
const { execSync } = require('child_process');
const { ParseServer } = require('parse-server');

const port = Number(process.env.PORT || 1337);
const serverURL = `http://127.0.0.1:${port}/`;
const appId = 'YOUR_PARSE_APP_ID';
const masterKey = 'local-stand-in-master-key';
const db = { user: 'taxi', password: 'taxi' };

function startPostgres() {
	execSync('service postgresql status >/dev/null || service postgresql start', { stdio: 'inherit' });
	const sql = `SELECT format('CREATE ROLE %I LOGIN', :'user') WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = :'user')\\gexec
ALTER ROLE :"user" PASSWORD :'pw';
SELECT format('CREATE DATABASE %I OWNER %I', :'user', :'user') WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = :'user')\\gexec
`;
	execSync(`su postgres -c "psql -q -v ON_ERROR_STOP=1 -v user=${db.user} -v pw=${db.password}"`, { input: sql, stdio: ['pipe', 'inherit', 'inherit'] });
}

async function seed() {
	const headers = { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json' };
	const url = `${serverURL}classes/TaxiService`;
	const found = await (await fetch(`${url}?limit=1`, { headers })).json();
	if (found.results.length > 0) return;
	for (const row of require('./seed.json')) {
		await fetch(url, { method: 'POST', headers, body: JSON.stringify(row) });
	}
	console.log('seeded TaxiService');
}

(async () => {
	startPostgres();
	await ParseServer.startApp({
		appId,
		clientKey: 'YOUR_PARSE_CLIENT_KEY',
		masterKey,
		databaseURI: `postgres://${db.user}:${db.password}@127.0.0.1:5432/${db.user}`,
		serverURL,
		mountPath: '/',
		port,
		host: '127.0.0.1',
	});
	await seed();
	console.log(`parse-server stand-in on ${serverURL}`);
})();
